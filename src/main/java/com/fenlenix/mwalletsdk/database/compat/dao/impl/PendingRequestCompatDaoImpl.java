/*
 * Reads and clears the legacy pending-request table through AbstractDao's shared helpers.
 * PendingRequestCompatTable supplies the table name, the projection and the reader that rebuilds
 * PendingRequest objects.
 */
package com.fenlenix.mwalletsdk.database.compat.dao.impl;

import com.fenlenix.mwalletsdk.database.SafeDatabaseBridge;
import com.fenlenix.mwalletsdk.database.compat.dao.PendingRequestCompatDao;
import com.fenlenix.mwalletsdk.database.compat.tables.PendingRequestCompatTable;
import com.fenlenix.mwalletsdk.database.dao.impl.AbstractDao;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.model.internal.PendingRequest;

import java.util.List;

/**
 * DAO for PendingRequestCompatTable table.
 */
public class PendingRequestCompatDaoImpl extends AbstractDao implements PendingRequestCompatDao {

    /**
     * Default constructor.
     *
     * @param databaseBridge the database bridge.
     */
    public PendingRequestCompatDaoImpl(SafeDatabaseBridge databaseBridge) {
        super(databaseBridge);
    }

    @Override
    public List<PendingRequest> getAllPendingRequest() throws WalletDatabaseException {
        // Without a selection, each returned row becomes one PendingRequest, in the order the
        // cursor yields them.
        return executeQuery(PendingRequestCompatTable.TABLE_NAME, PendingRequestCompatTable.getColumnNames(),
                null, null, PendingRequestCompatTable.getCursorReader());
    }

    @Override
    public void deleteAllPendingRequest() throws WalletDatabaseException {
        // No selection or arguments are given, so the delete is not narrowed to particular rows.
        deleteValues(PendingRequestCompatTable.TABLE_NAME, null, null);
    }
}
