package com.fenlenix.mcv2.paymentprovider.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mcv2.paymentprovider.data.migrations.MigrationUtils;
import com.fenlenix.mwalletsdk.database.DatabaseHandler;
import com.fenlenix.mwalletsdk.database.tables.CardTable;
import com.fenlenix.mwalletsdk.database.tables.InvalidCardTable;
import com.fenlenix.mwalletsdk.database.tables.WalletTable;

import java.util.List;

import org.slf4j.Logger;

/**
 * Main entry point to update wallet database for Mastercard Paymentapp provider
 */
public class MCDatabaseHandler implements DatabaseHandler {

    private static final Logger LOGGER = DELoggerFactory.getLogger(MCDatabaseHandler.class);

    /**
     * Columns are registered when this handler is built, so the extra fields are part of the table
     * definitions from then on.
     */
    public MCDatabaseHandler() {
        LOGGER.debug("MCDatabaseHandler constructor");
        //Here it's added the specific PP additional card table column for Mastercard Payment apps
        addCardTableColumns();
        //Here it's added the specific PP additional wallet table column for Mastercard Payment apps
        addWalletTableColumns();
        //Here it's added the specific PP additional invalid card table column for Mastercard Payment apps
        addInvalidCardTableColumns();
    }

    private void addCardTableColumns() {
        CardTable.registerTableColumn(CardExtDictionary.NUMBER_OF_PAYMENT_LEFT);
    }

    private void addWalletTableColumns() {
        WalletTable.registerTableColumn(WalletExtDictionary.GCM_ID);
        WalletTable.registerTableColumn(WalletExtDictionary.PAYMENT_APP_INSTANCE_ID);
        WalletTable.registerTableColumn(WalletExtDictionary.PAYMENT_APP_PROVIDER_ID);
        WalletTable.registerTableColumn(WalletExtDictionary.DEVICE_FINGERPRINT);
    }

    private void addInvalidCardTableColumns() {
        InvalidCardTable.registerTableColumn(CardExtDictionary.NUMBER_OF_PAYMENT_LEFT);
    }

    /**
     * Each version number returned here needs a matching case in handleUpgrade; version 1 added
     * the wallet and card columns, version 2 the invalid card column.
     */
    @Override
    public Integer getDatabaseVersion() {

        // History
        // version 1: add extra data to be saved in wallet and card table
        // version 2: add number of payment left column to invalid card table
        return 2;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LOGGER.debug("OnCreate database");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOGGER.debug("onUpgrade database older: {} ; newer: {}", oldVersion, newVersion);
        handleUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Applies every step after oldVersion up to newVersion in order. For example, 0 to 2 runs case
     * 1 then case 2, and 1 to 2 runs only case 2. Versions without a case are skipped.
     */
    private void handleUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            switch (version) {
                case 1:
                    execSQL(db, MigrationUtils.getWalletTableMigrationInitial());
                    execSQL(db, MigrationUtils.getCardTableMigrationInitial());
                    break;
                case 2:
                    execSQL(db, MigrationUtils.getInvalidCardTableMigration());
                    break;
            }
        }
    }

    /**
     * Each statement runs on its own. An SQLiteException is logged as an already applied migration
     * and the remaining statements still run, so a step whose columns already exist does not stop
     * the upgrade.
     */
    private void execSQL(SQLiteDatabase db, List<String> strings) {
        for (String string : strings) {
            try {
                db.execSQL(string);
            } catch (SQLiteException e) {
                LOGGER.warn("Migration already applied!");
            }
        }
    }

}
