/*
 * Reports schema version 1 and, on a fresh file, creates the three old tables; upgrade does
 * nothing.
 */
package com.fenlenix.mwalletsdk.database.compat;

import android.database.sqlite.SQLiteDatabase;

import com.fenlenix.mwalletsdk.database.DatabaseHandler;
import com.fenlenix.mwalletsdk.database.compat.tables.CardCompatTable;
import com.fenlenix.mwalletsdk.database.compat.tables.PendingRequestCompatTable;
import com.fenlenix.mwalletsdk.database.compat.tables.WalletCompatTable;

/**
 * Opens the database of SDK version 1 (schema version 1) for the migration.
 */
public class DatabaseCompatHandler implements DatabaseHandler {

    private static final int OLD_DB_VERSION = 1;

    @Override
    public Integer getDatabaseVersion() {
        return OLD_DB_VERSION;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDb) {
        // The wallet, card and pending-request tables are created in this order, each from its
        // compat table's query; if one statement throws, the later tables are not created.
        sqLiteDb.execSQL(WalletCompatTable.getCreationQuery());
        sqLiteDb.execSQL(CardCompatTable.getCreationQuery());
        sqLiteDb.execSQL(PendingRequestCompatTable.getCreationQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDb, int oldVersion, int newVersion) {
        // version 1 is the only old schema
    }
}
