package com.fenlenix.mwalletsdk.network.impl;

import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.mwalletsdk.network.INetworkListener;
import com.fenlenix.mwalletsdk.network.INetworkManager;

/**
 * Wraps an existing {@link INetworkManager} and delegates the posting of requests to it.
 * By extending this class is possible to add custom functionalities to the networkManager.
 */
public class DecorableNetworkManager extends AbstractNetworkManager {
    /**
     * Posting goes through this wrapped manager, so its pending-request storage is used. These
     * overrides never touch this instance's own databaseManager.
     */
    private final INetworkManager networkManager;

    public DecorableNetworkManager(final INetworkManager networkManager) {
        // Shares the wrapped manager's motif client so inherited session calls act on the same
        // session.
        super(networkManager.getInternalClient());
        this.networkManager = networkManager;
    }

    @Override
    public void postAndPersistRequest(DEMotifRequest motifRequest, INetworkListener networkListener, int retryCount, String description) {
        networkManager.postAndPersistRequest(motifRequest, networkListener, retryCount, description);
    }

    @Override
    public void postRequest(DEMotifRequest motifRequest, final INetworkListener networkListener) {
        networkManager.postRequest(motifRequest, networkListener);
    }
}
