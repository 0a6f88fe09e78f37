/*
 * Persists PendingRequest records in the PENDING_REQUEST table, converting them to column values
 * with PendingRequestTable and back with its cursor reader. Saves use insert-or-replace, while
 * updates and single deletes match rows by request key, each as one statement on its own
 * connection.
 */
package com.fenlenix.mwalletsdk.database.dao.impl;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.database.SafeDatabaseBridge;
import com.fenlenix.mwalletsdk.database.dao.PendingRequestDao;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.tables.PendingRequestTable;
import com.fenlenix.mwalletsdk.model.internal.PendingRequest;

import java.util.List;

import org.slf4j.Logger;

public class PendingRequestDaoImpl extends AbstractDao implements PendingRequestDao {

    private static final Logger LOGGER = DELoggerFactory.getLogger(PendingRequestDaoImpl.class);

    public PendingRequestDaoImpl(SafeDatabaseBridge bridge) {
        super(bridge);
    }

    @Override
    public List<PendingRequest> getAllPendingRequest() throws WalletDatabaseException {
        return executeQuery("PENDING_REQUEST", PendingRequestTable.getColumnNames(),
                null, null, PendingRequestTable.getCursorReader());
    }

    @Override
    public List<PendingRequest> getAllPendingRequestByTag(String tag) throws WalletDatabaseException {
        // The tag is passed as a bound where argument, so its text is never spliced into the SQL.
        return executeQuery("PENDING_REQUEST", PendingRequestTable.getColumnNames(),
                PendingRequestTable.selectionByTag(), new String[] {tag}, PendingRequestTable.getCursorReader());
    }

    @Override
    public void savePendingRequest(PendingRequest pendingRequest) throws WalletDatabaseException {
        LOGGER.debug("savePendingRequest {}", pendingRequest);
        PendingRequestTable.PendingRequestValue valueToSave = PendingRequestTable.PendingRequestValue.create(pendingRequest);
        // CONFLICT_REPLACE means a row that clashes on a unique or primary key is replaced, and no
        // error is raised.
        insertOrReplace("PENDING_REQUEST", valueToSave.getContentValues());
    }

    @Override
    public void deletePendingRequest(String requestKey) throws WalletDatabaseException {
        LOGGER.debug("deletePendingRequest with key{}", requestKey);
        deleteValues("PENDING_REQUEST", PendingRequestTable.selectionByKey(), new String[] {requestKey});
    }

    @Override
    public void updatePendingRequest(PendingRequest pendingRequest) throws WalletDatabaseException {
        // createForUpdate builds the values and the request's own key picks the row. A key
        // matching no row changes nothing and raises no error, since the update count is
        // discarded.
        PendingRequestTable.PendingRequestValue valueToUpdate = PendingRequestTable.PendingRequestValue.createForUpdate(pendingRequest);
        updatePendingRequest(pendingRequest.getRequestKey(), valueToUpdate);
    }

    @Override
    public void updatePendingRequest(String requestKey, PendingRequestTable.PendingRequestValue pendingRequestValues) throws WalletDatabaseException {
        updateValues("PENDING_REQUEST", pendingRequestValues.getContentValues(),
                PendingRequestTable.selectionByKey(), new String[] {requestKey});
    }

    @Override
    public void deleteAllPendingRequest() throws WalletDatabaseException {
        LOGGER.debug("deleteAllPendingRequest");
        // A null where clause deletes every pending request.
        deleteValues("PENDING_REQUEST", null, null);
    }
}
