/*
 * Declares schema version 1 for the Visa part of the database and registers two extra wallet table
 * columns when constructed. onCreate only logs. onUpgrade walks each version step between the two
 * versions and runs that step's SQL statements. Version 1 applies the initial wallet table
 * migration.
 */
package com.fenlenix.visa.paymentprovider.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.database.DatabaseHandler;
import com.fenlenix.mwalletsdk.database.tables.WalletTable;
import com.fenlenix.visa.paymentprovider.data.migrations.MigrationUtils;

import java.util.List;

import org.slf4j.Logger;

public class VisaDatabaseHandler implements DatabaseHandler {
    private static final Logger LOGGER = DELoggerFactory.getLogger(VisaDatabaseHandler.class);


    {
        addWalletTableColumns();
    }

    private void addWalletTableColumns() {
        WalletTable.registerTableColumn(VisaWalletExtDictionary.IsVisaEnrolled);
        WalletTable.registerTableColumn(VisaWalletExtDictionary.userEmail);
    }

    @Override
    public Integer getDatabaseVersion() {
        return 1;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        LOGGER.debug("VisaDatabaseHandler.onCreate");
        return;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int fromDbVersion, int toDbVersion) {
        LOGGER.debug("VisaDatabaseHandler.onUpgrade oldVersion:{} , newVersion:{} ", fromDbVersion, toDbVersion);
        handleUpgrade(sqLiteDatabase,
                fromDbVersion, toDbVersion
        );
    }

    private void handleUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run in ascending order from oldVersion + 1 through newVersion; for example, 0 to 1
        // runs step 1 once, and 1 to 1 runs nothing.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            switch (i) {
                case 1:
                    execSQL(db, MigrationUtils.getWalletTableMigrationInitial());
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Each statement runs on its own. Every SQLiteException is caught and logged with the same
     * message, and the remaining statements still run, so a migration whose statements were partly
     * applied can be rerun.
     */
    private void execSQL(SQLiteDatabase db, List<String> queries) {
        for (String query : queries) {
            try {
                db.execSQL(query);
            } catch (SQLiteException e) {
                LOGGER.warn("Migration already applied!");
            }
        }
    }
}
