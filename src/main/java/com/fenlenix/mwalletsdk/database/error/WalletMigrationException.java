/*
 * Checked exception for a migration step that could not complete, carrying the MigrationVersion
 * involved, with either a generated message or a caller's message and cause.
 */
package com.fenlenix.mwalletsdk.database.error;

import com.fenlenix.mwalletsdk.database.compat.migrations.MigrationVersion;

public class WalletMigrationException extends Exception {

    private MigrationVersion migrationVersion;

    public WalletMigrationException(MigrationVersion migrationVersion) {
        // The version's toString() is called directly, so a null version throws
        // NullPointerException here.
        super("Cannot complete migration: " + migrationVersion.toString());
        this.migrationVersion = migrationVersion;
    }

    public WalletMigrationException(String message, Throwable wrappedError, MigrationVersion migrationVersion) {
        super(message, wrappedError);
        this.migrationVersion = migrationVersion;
    }

    public MigrationVersion getMigrationVersion() {
        return migrationVersion;
    }
}
