package com.fenlenix.mwalletsdk.database.compat;

/**
 * Interface for classes capable to handle onCreate and onUpgrade migrations
 */
public interface MigrationHandler {

    /**
     * CompositeDatabaseHandler calls this after the core tables and the plugin handlers are done.
     */
    void onCreate();

    void onUpgrade(int oldVersion, int newVersion);
}
