/*
 * Reads the single stored legacy wallet and clears the wallet table, mapping rows with
 * WalletCompatTable's reader. A missing wallet surfaces as WalletNotFoundException rather than a
 * null result.
 */
package com.fenlenix.mwalletsdk.database.compat.dao.impl;

import com.fenlenix.mwalletsdk.database.SafeDatabaseBridge;
import com.fenlenix.mwalletsdk.database.compat.dao.WalletCompatDao;
import com.fenlenix.mwalletsdk.database.compat.tables.WalletCompatTable;
import com.fenlenix.mwalletsdk.database.dao.impl.AbstractDao;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.utils.ICursorReader;
import com.fenlenix.mwalletsdk.errors.WalletNotFoundException;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;

import java.util.List;

/**
 * DAO for the wallet compat table.
 */
public class WalletCompatDaoImpl extends AbstractDao implements WalletCompatDao {

    /**
     * Default constructor.
     *
     * @param databaseBridge the database bridge.
     */
    public WalletCompatDaoImpl(SafeDatabaseBridge databaseBridge) {
        super(databaseBridge);
    }

    @Override
    public Wallet getWallet() throws WalletNotFoundException, WalletDatabaseException {
        ICursorReader<Wallet> cursorReader = WalletCompatTable.getCursorReader();
        // Every row is read with no selection; picking one wallet happens afterwards in Java.
        List<Wallet> wallets = executeQuery("WALLET", WalletCompatTable.getColumnNames(),
                null, null, cursorReader);
        // A null or empty result is reported as WalletNotFoundException, so callers never receive
        // null. When several rows exist, only the first one read is returned.
        if (wallets == null || wallets.size() <= 0) {
            throw new WalletNotFoundException();
        }
        return wallets.get(0);
    }

    @Override
    public void deleteWallet() throws WalletDatabaseException {
        deleteValues("WALLET", null, null);
    }
}
