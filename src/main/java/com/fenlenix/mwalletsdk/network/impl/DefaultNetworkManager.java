/*
 * Sends requests through the motif client and, for requests that must be kept, stores them in the
 * database before sending. postRequest adapts the caller's INetworkListener to a
 * DEMotifRequestCallback and logs each outcome. postAndPersistRequest stores a PendingRequest
 * first, then postPendingRequest posts it through postRequest wrapped in a SmartNetworkCallback.
 * That callback removes the stored record on success, or counts a failed try on error, before
 * passing the result on.
 */
package com.fenlenix.mwalletsdk.network.impl;

import android.content.Context;

import com.fenlenix.de.motifconnector.IDEServerManager;
import com.fenlenix.de.motifconnector.config.DEServerConfig;
import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifRequestCallback;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.IDEMotifClient;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.model.internal.PendingRequest;
import com.fenlenix.mwalletsdk.network.INetworkListener;
import com.fenlenix.mwalletsdk.task.ProxyableNetworkListener;
import com.fenlenix.mwalletsdk.task.callback.SmartNetworkCallback;

import java.security.InvalidParameterException;

import org.slf4j.Logger;

/**
 * This is the default implementation of {@link com.fenlenix.mwalletsdk.network.INetworkManager}
 */
public class DefaultNetworkManager extends AbstractNetworkManager {
    private final static Logger LOGGER = DELoggerFactory.getLogger(DefaultNetworkManager.class);

    public DefaultNetworkManager(Context context, DEServerConfig clientServerConfig, String hostApplicationName, String hostApplicationVersion) {
        super(context, clientServerConfig, hostApplicationName, hostApplicationVersion);
    }

    public DefaultNetworkManager(IDEServerManager serverManager, String hostApplicationName, String hostApplicationVersion) {
        super(serverManager, hostApplicationName, hostApplicationVersion);
    }

    public DefaultNetworkManager(IDEMotifClient motifClient) {
        super(motifClient);
    }

    @Override
    public void postRequest(DEMotifRequest motifRequest, final INetworkListener networkListener) {
        LOGGER.debug("post request {}", motifRequest.getRequestObject().toString());
        // Each outcome is forwarded unchanged. A null response is handled in the log line and
        // still passed on.
        motifClient.postRequest(motifRequest, new DEMotifRequestCallback() {
            @Override
            public void onSuccess(DEMotifResponse motifResponse, DEMotifRequest motifRequest) {
                LOGGER.debug("postRequest.OnSuccess {}", motifResponse != null ? motifResponse.getHeader() : "is null!");
                networkListener.onSuccess(motifResponse, motifRequest);
            }

            @Override
            public void onError(IDEError error) {
                LOGGER.error("postRequest.onError {}", error);
                networkListener.onError(error);
            }
        });
    }

    @Override
    public void postAndPersistRequest(DEMotifRequest motifRequest, INetworkListener networkListener, int retryCount, String pendingRequestDescription) {
        LOGGER.debug("postAndPersistRequest {} - retryCount {}", motifRequest, retryCount);

        // The record is stored before anything is sent. A null result means nothing was stored, so
        // nothing is posted, and the failure is thrown rather than reported through the listener.
        final PendingRequest pendingRequest = createAndStorePendingRequest(motifRequest, retryCount, pendingRequestDescription);
        if (pendingRequest == null) {
            LOGGER.error("fail to create pending request");
            throw new InvalidParameterException("Cannot create pending request");
        }

        postPendingRequest(pendingRequest, networkListener);
    }

    protected void postPendingRequest(final PendingRequest pendingRequest, final INetworkListener networkListener) {
        LOGGER.debug("postPendingRequest pendingRequest {}");

        // SmartNetworkCallback receives this proxy together with the caller's listener. The
        // proxy's methods are handed that chained listener and update the stored record before
        // forwarding the result.
        postRequest(pendingRequest.getMotifRequest(), new SmartNetworkCallback(new ProxyableNetworkListener<INetworkListener>() {
            @Override
            public void onSuccess(DEMotifResponse motifResponse, DEMotifRequest motifRequest, INetworkListener chainedListener) {


                // Deleting first means the record is gone by the time the chained listener hears
                // of success.
                updatePendingRequestWithSuccess(pendingRequest);
                chainedListener.onSuccess(motifResponse, motifRequest);
            }

            @Override
            public void onError(IDEError error, INetworkListener chainedListener) {
                // The record is kept with a higher try count, so a failed request stays stored.
                updatePendingRequestWithFail(pendingRequest);
                chainedListener.onError(error);
            }

        }, networkListener));
    }
}
