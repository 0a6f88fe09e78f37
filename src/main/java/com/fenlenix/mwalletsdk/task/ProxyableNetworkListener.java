package com.fenlenix.mwalletsdk.task;

import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;

/**
 * Network Listener used from internal wallet components in order to generalize the network classes that
 * are asynchronous in nature but sorround the main implementation of business logic that must be performed
 * in another thread.
 */
public interface ProxyableNetworkListener<T> {

    /**
     * The listener is passed in so the implementation can report to it from whatever thread the
     * proxy chose.
     */
    void onSuccess(DEMotifResponse motifResponse, DEMotifRequest motifRequest, T listener);

    /**
     * Whether this runs in the background depends on the proxy's errorOnBackground flag.
     */
    void onError(IDEError ideError, T listener);

}
