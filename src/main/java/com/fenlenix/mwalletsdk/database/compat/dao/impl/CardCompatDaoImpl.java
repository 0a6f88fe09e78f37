/*
 * Reads and clears the legacy card table through the query and delete helpers inherited from
 * AbstractDao. CardCompatTable supplies the table name, the column projection and the row mapping.
 */
package com.fenlenix.mwalletsdk.database.compat.dao.impl;

import com.fenlenix.mwalletsdk.database.SafeDatabaseBridge;
import com.fenlenix.mwalletsdk.database.compat.dao.CardCompatDao;
import com.fenlenix.mwalletsdk.database.compat.tables.CardCompatTable;
import com.fenlenix.mwalletsdk.database.dao.impl.AbstractDao;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.model.card.WalletCard;

import java.util.List;

/**
 * DAO for CardCompatTable table.
 */
public class CardCompatDaoImpl extends AbstractDao implements CardCompatDao {

    /**
     * Default constructor.
     *
     * @param databaseBridge the database bridge.
     */
    public CardCompatDaoImpl(SafeDatabaseBridge databaseBridge) {
        super(databaseBridge);
    }

    @Override
    public List<WalletCard> getAllAvailableCards() throws WalletDatabaseException {
        // No selection or arguments are given, so every row the query returns is turned into a
        // WalletCard by the table's cursor reader.
        return executeQuery(CardCompatTable.TABLE_NAME, CardCompatTable.getColumnNames(),
                null, null, CardCompatTable.getCursorReader());
    }

    @Override
    public void deleteAllCards() throws WalletDatabaseException {
        // No selection or arguments are given, so the delete is not narrowed to particular rows.
        deleteValues(CardCompatTable.TABLE_NAME, null, null);
    }
}
