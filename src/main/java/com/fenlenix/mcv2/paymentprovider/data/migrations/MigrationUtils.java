/*
 * Builds lists of add-column SQL statements for the extension columns, which MCDatabaseHandler
 * runs during upgrades: the wallet and card lists for version 1 and the invalid-card list for
 * version 2. Each call returns a new list, so callers get independent copies. Statement text comes
 * from each table's getAddColumnQuery, so column name and type follow the DBColumn definitions in
 * the dictionaries.
 */
package com.fenlenix.mcv2.paymentprovider.data.migrations;

import com.fenlenix.mcv2.paymentprovider.data.CardExtDictionary;
import com.fenlenix.mcv2.paymentprovider.data.WalletExtDictionary;
import com.fenlenix.mwalletsdk.database.tables.CardTable;
import com.fenlenix.mwalletsdk.database.tables.InvalidCardTable;
import com.fenlenix.mwalletsdk.database.tables.WalletTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that return migration expressions for given database version
 */

public class MigrationUtils {

    /**
     * Four statements, one per wallet column; the handler runs each separately, and one that
     * throws SQLiteException is logged and skipped without stopping the rest.
     */
    public static List<String> getWalletTableMigrationInitial() {
        List<String> migrationExpressions = new ArrayList<String>();

        migrationExpressions.add(WalletTable.getAddColumnQuery(WalletExtDictionary.GCM_ID));
        migrationExpressions.add(WalletTable.getAddColumnQuery(WalletExtDictionary.PAYMENT_APP_INSTANCE_ID));
        migrationExpressions.add(WalletTable.getAddColumnQuery(WalletExtDictionary.PAYMENT_APP_PROVIDER_ID));
        migrationExpressions.add(WalletTable.getAddColumnQuery(WalletExtDictionary.DEVICE_FINGERPRINT));

        return migrationExpressions;
    }

    public static List<String> getCardTableMigrationInitial() {
        List<String> migrationExpressions = new ArrayList<String>();

        migrationExpressions.add(CardTable.getAddColumnQuery(CardExtDictionary.NUMBER_OF_PAYMENT_LEFT));

        return migrationExpressions;
    }

    /**
     * Adds the same payment-count column already added to the card table, this time to the invalid
     * card table.
     */
    public static List<String> getInvalidCardTableMigration() {
        List<String> migrationExpressions = new ArrayList<String>();

        migrationExpressions.add(InvalidCardTable.getAddColumnQuery(CardExtDictionary.NUMBER_OF_PAYMENT_LEFT));

        return migrationExpressions;
    }
}
