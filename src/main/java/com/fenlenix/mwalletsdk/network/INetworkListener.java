package com.fenlenix.mwalletsdk.network;

import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;

/**
 * Describes operations to be performed by components occupied with listening asynchronously to networking channel callbacks.
 * In particular, a valid usage of this callback can be seen in {@link INetworkManager}.
 *
 */
public interface INetworkListener {

    /**
     * Called when I/O operation response has reached the application and it can be properly processed.
     *
     * @param reply   Service response
     * @param request Request that produced the response
     */
    void onSuccess(final DEMotifResponse reply, final DEMotifRequest request);

    /**
     * Called when I/O operation has produced an undesired error. At this point you can process the given error as you wish.
     *
     * @param error     General communication error. Contains additional information.
     */
    void onError(final IDEError error);
}
