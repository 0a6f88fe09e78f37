/*
 * Wires one database name to the DAOs. The open helper is built first with the handler's version,
 * then the bridge on that helper, then the wallet, card, pending request and invalid card DAOs on
 * that bridge, since each step needs the one before it. The getters return the DAOs through their
 * interfaces.
 */
package com.fenlenix.mwalletsdk.database;

import android.content.Context;

import com.fenlenix.mwalletsdk.database.dao.CardDao;
import com.fenlenix.mwalletsdk.database.dao.InvalidCardDao;
import com.fenlenix.mwalletsdk.database.dao.PendingRequestDao;
import com.fenlenix.mwalletsdk.database.dao.WalletDao;
import com.fenlenix.mwalletsdk.database.dao.impl.CardDaoImpl;
import com.fenlenix.mwalletsdk.database.dao.impl.InvalidCardDaoImpl;
import com.fenlenix.mwalletsdk.database.dao.impl.PendingRequestDaoImpl;
import com.fenlenix.mwalletsdk.database.dao.impl.WalletDaoImpl;

/**
 * Holds the database helper and the DAOs, which all share a single
 * {@link SafeDatabaseBridge} to open and close connections.
 */
public class DatabaseManager {


    private final SafeDatabaseBridge bridge;
    private final DatabaseHelper databaseHelper;
    private final WalletDaoImpl walletDao;
    private final CardDaoImpl cardDao;
    private final PendingRequestDaoImpl pendingRequestDao;
    private final InvalidCardDaoImpl invalidCardDao;

    public DatabaseManager(Context context, DatabaseHandler handler, String databaseName) {
        // The handler's version decides, through SQLiteOpenHelper, whether the handler's onCreate
        // or onUpgrade runs when the database is first opened.
        databaseHelper = new DatabaseHelper(context, handler, databaseName, handler.getDatabaseVersion());
        bridge = SafeDatabaseBridge.createBridge(databaseHelper);

        walletDao = new WalletDaoImpl(bridge);
        // The card DAO is the only one that also receives the context.
        cardDao = new CardDaoImpl(bridge, context);
        pendingRequestDao = new PendingRequestDaoImpl(bridge);
        invalidCardDao = new InvalidCardDaoImpl(bridge);

    }


    public CardDao getCardDao() {
        return cardDao;
    }

    public WalletDao getWalletDao() {
        return walletDao;
    }

    public PendingRequestDao getPendingRequestDao() {
        return pendingRequestDao;
    }

    public InvalidCardDao getInvalidCardDao() {
        return invalidCardDao;
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }
}
