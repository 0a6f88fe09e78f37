/*
 * Opens the named database through its own DatabaseHelper and SafeDatabaseBridge and provides
 * compat DAOs for wallets, cards and pending requests, all sharing that one bridge. The version
 * comes from the handler, so create and upgrade calls reach it. The file path is kept so the whole
 * database can be deleted.
 */
package com.fenlenix.mwalletsdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fenlenix.mwalletsdk.database.compat.dao.CardCompatDao;
import com.fenlenix.mwalletsdk.database.compat.dao.PendingRequestCompatDao;
import com.fenlenix.mwalletsdk.database.compat.dao.WalletCompatDao;
import com.fenlenix.mwalletsdk.database.compat.dao.impl.CardCompatDaoImpl;
import com.fenlenix.mwalletsdk.database.compat.dao.impl.PendingRequestCompatDaoImpl;
import com.fenlenix.mwalletsdk.database.compat.dao.impl.WalletCompatDaoImpl;

import java.io.File;

public class DatabaseCompatManager {

    private final DatabaseHelper databaseHelper;
    private final SafeDatabaseBridge bridge;

    private final CardCompatDaoImpl cardCompatDao;
    private final WalletCompatDaoImpl walletCompatDao;
    private final PendingRequestCompatDaoImpl pendingRequestCompatDao;

    private final File databasePath;


    public DatabaseCompatManager(Context context, DatabaseHandler handler, String databaseName) {
        // SQLiteOpenHelper compares this version with the stored one on the first open to decide
        // between onCreate and onUpgrade.
        databaseHelper = new DatabaseHelper(context, handler, databaseName, handler.getDatabaseVersion());
        bridge = SafeDatabaseBridge.createBridge(databaseHelper);

        walletCompatDao = new WalletCompatDaoImpl(bridge);
        cardCompatDao = new CardCompatDaoImpl(bridge);
        pendingRequestCompatDao = new PendingRequestCompatDaoImpl(bridge);

        // Resolves the name inside the app's database directory; the file does not need to exist
        // yet.
        databasePath = context.getDatabasePath(databaseName);
    }


    public CardCompatDao getCardCompatDao() {
        return cardCompatDao;
    }

    public WalletCompatDao getWalletCompatDao() {
        return walletCompatDao;
    }

    public PendingRequestCompatDao getPendingRequestCompatDao() {
        return pendingRequestCompatDao;
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public File getDatabasePath() {
        return databasePath;
    }

    public void deleteDatabase() {
        // Removes the database file together with its journal and related files; this does not go
        // through the bridge, so it does not close connections handed out by the bridge.
        SQLiteDatabase.deleteDatabase(databasePath);
    }
}
