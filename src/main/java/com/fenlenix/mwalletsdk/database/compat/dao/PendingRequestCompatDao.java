package com.fenlenix.mwalletsdk.database.compat.dao;

import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.model.internal.PendingRequest;

import java.util.List;

/**
 * Inner PendingRequest Dao.
 */
public interface PendingRequestCompatDao {

    /**
     * Get all the current pending request.
     *
     * @return the list of requests.
     */
    List<PendingRequest> getAllPendingRequest() throws WalletDatabaseException;

    /**
     * Delete all the current pending request.
     */
    void deleteAllPendingRequest() throws WalletDatabaseException;

}
