package com.fenlenix.visa.paymentprovider.data.migrations;

import com.fenlenix.mwalletsdk.database.tables.WalletTable;
import com.fenlenix.visa.paymentprovider.data.VisaWalletExtDictionary;

import java.util.ArrayList;
import java.util.List;

public class MigrationUtils {

    /**
     * Queries for the first wallet table migration; adds the two columns that VisaDatabaseHandler
     * registers.
     */
    public static List<String> getWalletTableMigrationInitial() {
        List<String> migrationQueries = new ArrayList<>();
        migrationQueries.add(WalletTable.getAddColumnQuery(VisaWalletExtDictionary.IsVisaEnrolled));
        migrationQueries.add(WalletTable.getAddColumnQuery(VisaWalletExtDictionary.userEmail));
        return migrationQueries;
    }

}
