package com.fenlenix.mwalletsdk.database.dao;

import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.tables.PendingRequestTable;
import com.fenlenix.mwalletsdk.model.internal.PendingRequest;

import java.util.List;

/**
 * Data access for stored pending requests. updatePendingRequest has two forms: one takes a whole
 * PendingRequest, the other takes an id plus PendingRequestTable values. Requests can be listed
 * all together or filtered by tag.
 */
public interface PendingRequestDao {

    /**
     * Get all pending requests
     *
     * @return list of all pending requests from local database
     */
    List<PendingRequest> getAllPendingRequest() throws WalletDatabaseException;

    /**
     * Get all pending request from local database for specific pending tag
     *
     * @param tag pending request tag
     * @return list of all pending requests from local database for specific tag
     */
    List<PendingRequest> getAllPendingRequestByTag(final String tag) throws WalletDatabaseException;

    /**
     * Save provided pending request to the local data source
     *
     * @param pendingRequest the request to be saved
     */
    void savePendingRequest(final PendingRequest pendingRequest) throws WalletDatabaseException;

    /**
     * Update provided pending request within the local data source
     *
     * @param pendingRequest the request to be updated
     */
    void updatePendingRequest(final PendingRequest pendingRequest) throws WalletDatabaseException;

    /**
     * Update pending request identified by specified id
     *
     * @param id      the ID of the pending request to update
     * @param updated the pending request values for update
     */
    void updatePendingRequest(final String id, final PendingRequestTable.PendingRequestValue updated) throws WalletDatabaseException;

    /**
     * Remove the pending request from the local data source
     *
     * @param id the pending request ID to remove
     */
    void deletePendingRequest(final String id) throws WalletDatabaseException;

    /**
     * Deletes all pending requests from the local data source
     */
    void deleteAllPendingRequest() throws WalletDatabaseException;
}
