/*
 * Builds the core wallet schema and passes SQLite create and upgrade events on to each payment
 * provider plugin's own DatabaseHandler and to an optional migration handler. At construction it
 * asks DatabaseVersionHandler, given the plugins and the core schema version, for a version
 * result. That result's version becomes the database version, and its changes map later decides
 * which parts get upgraded. On create, the four core tables are made first, then each plugin
 * handler runs, then the migration handler. On upgrade, the core steps run first from the
 * "MWALLET_CORE" entry, then each plugin listed in the map, then the migration handler.
 */
package com.fenlenix.mwalletsdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.database.compat.MigrationHandler;
import com.fenlenix.mwalletsdk.database.tables.CardTable;
import com.fenlenix.mwalletsdk.database.tables.InvalidCardTable;
import com.fenlenix.mwalletsdk.database.tables.PendingRequestTable;
import com.fenlenix.mwalletsdk.database.tables.WalletTable;
import com.fenlenix.mwalletsdk.database.versioning.DatabaseVersionHandler;
import com.fenlenix.mwalletsdk.database.versioning.DatabaseVersionResult;
import com.fenlenix.mwalletsdk.database.versioning.VersionEntry;
import com.fenlenix.mwalletsdk.plugin.PaymentProviderPlugin;
import com.fenlenix.mwalletsdk.provider.MWalletPluginProvider;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.slf4j.Logger;

public class CompositeDatabaseHandler implements DatabaseHandler {

    private static final Logger LOGGER = DELoggerFactory.getLogger(CompositeDatabaseHandler.class);
    private final MigrationHandler migrationHandler;
    private final MWalletPluginProvider pluginProvider;
    /**
     * Computed once in the constructor, so getDatabaseVersion and every later upgrade read the
     * same snapshot.
     */
    private final DatabaseVersionResult versionResult;
    private DatabaseVersionHandler databaseVersionHandler;
    //used to incremental upgrade core columns
    private static final int CORE_DB_VERSION = 2;

    public CompositeDatabaseHandler(Context context, MWalletPluginProvider pluginProvider){
        // With a null migration handler, create and upgrade skip the migration step.
        this(context, pluginProvider, null);
    }

    public CompositeDatabaseHandler(Context context, MWalletPluginProvider pluginProvider, MigrationHandler migrationHandler) {
        LOGGER.debug("CompositeDatabaseHandler create...");
        this.pluginProvider = pluginProvider;
        databaseVersionHandler = new DatabaseVersionHandler(context, pluginProvider, CORE_DB_VERSION);
        this.migrationHandler = migrationHandler;

        try {
            // A JSONException is rethrown unchecked, so no handler can be built without a readable
            // version result.
            versionResult = databaseVersionHandler.computeVersionResult();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public Integer getDatabaseVersion() {
        // This single value is what the open helper compares with the stored version; it comes
        // from the combined result, not from CORE_DB_VERSION alone.
        return versionResult.getVersion();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDb) {
        LOGGER.debug("onCreate sqLiteDb");
        //wallet table
        sqLiteDb.execSQL(WalletTable.getCreationQuery());

        //card table
        sqLiteDb.execSQL(CardTable.getCreationQuery());

        //pending requests table
        sqLiteDb.execSQL(PendingRequestTable.getCreationQuery());

        //invalid card table
        //introduced in version 2
        sqLiteDb.execSQL(InvalidCardTable.getCreationQuery());

        // Plugin handlers run only after all core tables exist, each on the same database the open
        // helper passed in.
        fireCreate(sqLiteDb);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDb, int oldVersion, int newVersion) {
        LOGGER.debug("onUpgrade sqLiteDb");
        fireUpgrade(sqLiteDb, oldVersion, newVersion);
    }

    private void fireCreate(SQLiteDatabase sqLiteDb) {
        LOGGER.debug("fireCreate sqLiteDb");
        Iterator<PaymentProviderPlugin> pluginIterator = pluginProvider.providersIterator();
        while (pluginIterator.hasNext()){
            PaymentProviderPlugin plugin = pluginIterator.next();
            DatabaseHandler databaseHandler = plugin.getDatabaseHandler();
            // Plugins that return no database handler are skipped.
            if(databaseHandler != null){
                databaseHandler.onCreate(sqLiteDb);
            }
        }

        if(migrationHandler != null){
            migrationHandler.onCreate();
        }
    }

    private void fireUpgrade(SQLiteDatabase sqLiteDb, int oldVersion, int newVersion) {
        LOGGER.debug("fireUpgrade oldVersion:{} -> newVersion:{}", oldVersion, newVersion);
        // The map is keyed by component id ("MWALLET_CORE" or a plugin id) and holds that
        // component's own old and new versions, which can differ from the database-wide arguments.
        Map<String, VersionEntry> changesMap = versionResult.getChangesMap();
        //manage the wallet sdk core upgrade
        if(changesMap.containsKey("MWALLET_CORE")){
            VersionEntry newEntry = changesMap.get("MWALLET_CORE");
            handleCoreUpgrade(sqLiteDb, newEntry.getOldVersion(), newEntry.getNewVersion());
        }

        //manage payment providers plugin upgrade
        Iterator<PaymentProviderPlugin> pluginIterator = pluginProvider.providersIterator();
        while (pluginIterator.hasNext()){
            PaymentProviderPlugin plugin = pluginIterator.next();
            DatabaseHandler databaseHandler = plugin.getDatabaseHandler();
            if(databaseHandler != null){
                // A plugin that is missing from the map gets no onUpgrade call, even when the
                // database version changed.
                if(changesMap.containsKey(plugin.getPluginId())){
                    LOGGER.debug("notify to {} a database upgrade", plugin.getPluginId());
                    VersionEntry newEntry = changesMap.get(plugin.getPluginId());
                    databaseHandler.onUpgrade(sqLiteDb, newEntry.getOldVersion(), newEntry.getNewVersion());
                }
            }
        }

        if(migrationHandler != null){
            // Unlike the plugins, the migration handler gets the database-wide versions.
            migrationHandler.onUpgrade(oldVersion, newVersion);
        }
    }

    private void handleCoreUpgrade(SQLiteDatabase sqLiteDb, int oldVersion, int newVersion) {
        LOGGER.debug("handleCoreUpgrade", oldVersion, newVersion);
        // The pre-increment starts at the first version above the stored one, so each newer step
        // runs once and in order; for example, old 1 and new 2 runs only case 2 and creates the
        // invalid card table, while old 2 and new 2 runs nothing.
        for(int i = ++oldVersion; i <= newVersion; i++){
            switch (i){
                case 2:{
                    //invalid card table
                    //added in version 2
                    sqLiteDb.execSQL(InvalidCardTable.getCreationQuery());
                    break;
                }
            }
        }
    }

}
