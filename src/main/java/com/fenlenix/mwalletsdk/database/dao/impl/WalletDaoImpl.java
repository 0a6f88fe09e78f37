/*
 * Keeps the wallet in the WALLET table and treats it as holding one wallet. Reads take the first
 * row, while the status update, the no-argument update and the delete pass no where clause and so
 * apply to every row.
 */
package com.fenlenix.mwalletsdk.database.dao.impl;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.fenlenix.mwalletsdk.database.SafeDatabaseBridge;
import com.fenlenix.mwalletsdk.database.dao.WalletDao;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.tables.WalletTable;
import com.fenlenix.mwalletsdk.database.utils.ICursorReader;
import com.fenlenix.mwalletsdk.errors.WalletNotFoundException;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.model.wallet.WalletStatus;

import java.util.List;

public class WalletDaoImpl extends AbstractDao implements WalletDao {

    public WalletDaoImpl(SafeDatabaseBridge bridge) {
        super(bridge);
    }

    @Override
    public Wallet getWallet() throws WalletNotFoundException, WalletDatabaseException {
        ICursorReader<Wallet> cursorReader = WalletTable.getCursorReader();
        // Without a selection every row is read. An empty or null list becomes
        // WalletNotFoundException; otherwise the first row is returned.
        List<Wallet> wallet = executeQuery("WALLET", WalletTable.getColumnNames(), null, null, cursorReader);

        if (wallet == null || wallet.size() <= 0) {
            throw new WalletNotFoundException();
        }

        return wallet.get(0);

    }

    @Override
    public void updateWalletStatus(WalletStatus newWalletStatus) throws WalletDatabaseException {
        // A null where clause applies the new status to all rows.
        updateValues("WALLET", WalletTable.updateValuesForWalletStatus(newWalletStatus), null, null);
    }

    @Override
    public void updateWallet(WalletTable.WalletContentValues walletToUpdate, String whereClause, String[] whereClauseArgs) throws WalletDatabaseException {
        updateValues("WALLET", walletToUpdate.getContentValues(), whereClause, whereClauseArgs);
    }

    @Override
    public void updateWallet(WalletTable.WalletContentValues walletToUpdate) throws WalletDatabaseException {
        updateWallet(walletToUpdate, null, null);
    }

    @Override
    public void storeWallet(Wallet wallet) throws WalletDatabaseException {
        ContentValues valueToStore = WalletTable.getContentValues(wallet, true);
        // CONFLICT_ABORT makes a clash with an existing row fail with WalletDatabaseException
        // instead of overwriting it.
        insertValues("WALLET", valueToStore, SQLiteDatabase.CONFLICT_ABORT);
    }

    @Override
    public void deleteWallet() throws WalletDatabaseException {
        deleteValues("WALLET", null, null);
    }
}
