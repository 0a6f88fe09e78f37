/*
 * Copies cards from the SDK 1.x database, reached through DatabaseCompatManager's compat DAOs,
 * into the invalid-card table of the current DatabaseManager, then empties and deletes the old
 * database. startMigration is the entry point: it checks that the old database file exists, reads
 * the cards, inserts them, and removes the old data in that order. Database and configuration
 * failures are rethrown as WalletMigrationException tagged with this migration's version. The
 * private helpers each log a step name and delegate to a single DAO call.
 */
package com.fenlenix.mwalletsdk.database.compat.migrations;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.configuration.InvalidConfigurationException;
import com.fenlenix.mwalletsdk.database.DatabaseCompatManager;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.error.WalletMigrationException;
import com.fenlenix.mwalletsdk.database.tables.InvalidCardTable;
import com.fenlenix.mwalletsdk.errors.WalletNotFoundException;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.internal.PendingRequest;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;

import java.util.List;

import org.slf4j.Logger;

/**
 * SDK 1.x to 2.x migration.
 */

public class SDK1to2Migration {
    private final static Logger LOGGER = DELoggerFactory.getLogger(SDK1to2Migration.class);

    /**
     * Attached to every WalletMigrationException thrown here, so callers can tell which migration
     * failed.
     */
    private static final MigrationVersion migrationVersion = MigrationVersion.SDK_V1_to_V2;

    public static boolean startMigration(final DatabaseManager databaseManager, DatabaseCompatManager databaseCompatManager) throws WalletMigrationException {

        // A null path or a missing file means there is nothing to migrate. The method then returns
        // false without touching the new database.
        if(databaseCompatManager.getDatabasePath() != null && databaseCompatManager.getDatabasePath().exists()) {
            LOGGER.debug("Apply SDK_V1_to_V2 Migration");
            try {
                List<WalletCard> cards = getWalletCards(databaseCompatManager);

                // The old database is deleted only once the cards are stored, so a failure leaves
                // it in place for the migration to run again.
                migrateCards(databaseManager, cards);

                deleteOldDatabase(databaseCompatManager);

                // Reached only after every card was inserted and the old database was cleared and
                // deleted.
                return true;
            } catch (WalletDatabaseException | InvalidConfigurationException e) {
                // The wrapper keeps both the original message and the original exception as its
                // cause.
                throw new WalletMigrationException(e.getMessage(), e, migrationVersion);
            }
        } else {
            LOGGER.error("Could not find the old database to migrate."
                    + " if this is not a new installation please check the oldDatabaseName configuration");
            return false;
        }
    }

    private static List<WalletCard> getWalletCards(DatabaseCompatManager dbMgr) throws WalletDatabaseException {
        LOGGER.debug("getWalletCards");
        return dbMgr.getCardCompatDao().getAllAvailableCards();
    }

    private static Wallet getWallet(DatabaseCompatManager dbMgr) throws WalletDatabaseException, WalletNotFoundException {
        LOGGER.debug("getWallet");
        return dbMgr.getWalletCompatDao().getWallet();
    }

    private static List<PendingRequest> getPendingRequests(DatabaseCompatManager dbMgr) throws WalletDatabaseException {
        LOGGER.debug("getPendingRequests");
        return dbMgr.getPendingRequestCompatDao().getAllPendingRequest();
    }

    private static void deleteOldDatabase(DatabaseCompatManager dbMgr) throws WalletDatabaseException {
        LOGGER.debug("delete old database");

        // Rows of the wallet, card and pending-request tables are removed before the database
        // itself is deleted. An exception at any step stops the steps after it.
        dbMgr.getWalletCompatDao().deleteWallet();
        dbMgr.getCardCompatDao().deleteAllCards();
        dbMgr.getPendingRequestCompatDao().deleteAllPendingRequest();
        dbMgr.deleteDatabase();
    }

    private static void migrateCards(DatabaseManager databaseManager,
                                     List<WalletCard> cards) throws WalletDatabaseException, InvalidConfigurationException {
        LOGGER.debug("Migration: migrateCards");
        // Raises InvalidConfigurationException, which startMigration wraps into
        // WalletMigrationException.
        if (databaseManager == null) {
            throw new InvalidConfigurationException("Cannot migrate cards: databaseManager is not set");
        }
        // One insert per card, always with the flag true. An empty list inserts nothing and still
        // lets the old database be deleted.
        for (WalletCard card : cards) {
            InvalidCardTable.CardValues value = InvalidCardTable.CardValues.createDefaultWithExtProps(card);
            databaseManager.getInvalidCardDao().insertCard(value, true);
        }
    }

    private static void migrateWallet(DatabaseManager databaseManager,
                                      Wallet wallet) throws WalletDatabaseException, InvalidConfigurationException {

        LOGGER.debug("Migration: migrateWallet");
        if (databaseManager == null) {
            throw new InvalidConfigurationException("Cannot migrate Wallet: databaseManager is not set");
        }
        databaseManager.getWalletDao().storeWallet(wallet);
    }
}
