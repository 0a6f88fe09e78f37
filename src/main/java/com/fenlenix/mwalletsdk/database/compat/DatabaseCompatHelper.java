package com.fenlenix.mwalletsdk.database.compat;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.database.DatabaseCompatManager;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.database.compat.migrations.MigrationVersion;
import com.fenlenix.mwalletsdk.database.compat.migrations.SDK1to2Migration;
import com.fenlenix.mwalletsdk.database.error.WalletMigrationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Keeps the pending migrations in shared preferences, so one that was not applied or that failed
 * is retried on a later run.
 */
public class DatabaseCompatHelper implements MigrationHandler{

    private static final Logger LOGGER = DELoggerFactory.getLogger(DatabaseCompatHelper.class);

    private final static String PENDING_MIGRATION_LIST = "PENDING_MIGRATION_LIST";
    private final static String PREFERENCES_NAME = "PENDING_MIGRATIONS";

    private DatabaseCompatManager databaseCompatManager;
    private DatabaseManager databaseManager;
    private List<MigrationVersion> pendingMigrations;
    private List<MigrationVersion> executedMigrations;
    private SharedPreferences preferences;

    public DatabaseCompatHelper(Context context, DatabaseCompatManager databaseCompatManager) {
        LOGGER.debug("init DatabaseCompatHelper");
        this.databaseCompatManager = databaseCompatManager;
        pendingMigrations = new ArrayList<>();
        executedMigrations = new ArrayList<>();
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Reloads the migrations saved by earlier runs. Duplicates are dropped.
        initPendingMigrations();
    }

    private void initPendingMigrations() {
        Set<String> pendingMigrationsString = getPendingMigrations();
        for (String migration : pendingMigrationsString) {
            // Convert the saved migrations
            addPendingMigration(MigrationVersion.fromString(migration));
        }
    }

    private void addPendingMigration(MigrationVersion newMigration) {
        // add the migration version only if not present
        if (!pendingMigrations.contains(newMigration)) {
            pendingMigrations.add(newMigration);
        }
    }

    /**
     * Migrations run in ascending version code. A success is removed from pending, both in memory
     * and in preferences. One not applied stays pending. A failure is saved and rethrown, and the
     * remaining migrations do not run.
     */
    public void upgradeDatabase() throws WalletMigrationException {
        if (pendingMigrations.isEmpty()) {
            return; // No pending migrations to execute
        }
        LOGGER.debug("UpgradeDatabase");
        // Copy the pending migrations to a new list in order to not alter the original one
        List<MigrationVersion> pendingMigrationsCopy = new ArrayList<>(pendingMigrations);
        // sort migrations based on version code in ascending order
        Collections.sort(pendingMigrationsCopy, new MigrationVersionComparator());

        // Run migrations sequentially
        try {
            for (MigrationVersion migration: pendingMigrationsCopy) {
                if(applyMigration(migration)){
                    handleMigrationSuccess(migration);
                } else {
                    // The migration was not applied, it can be because the migration is not necessary to be executed
                    handleMigrationNotApplied(migration);
                }
            }

        } catch (WalletMigrationException e) {
            handleMigrationFailure(e.getMigrationVersion(), e.getMessage());
            throw e;
        }

        // Sort executed migrations
        Collections.sort(executedMigrations, new MigrationVersionComparator());
    }

    /**
     * This must be set before upgradeDatabase, because applyMigration hands it to the migration.
     */
    public void setDatabaseManager(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    private void handleMigrationSuccess(MigrationVersion success) {
        // remove it from the pending migrations and save it as executed
        LOGGER.debug("Migration succeded: {}" , success.toString());
        pendingMigrations.remove(success);
        executedMigrations.add(success);
        clearPendingMigrationPref(success);
    }

    private void handleMigrationFailure(MigrationVersion failing, String errorMessage) {
        LOGGER.debug("Migration {} failed due to an exception: {}",  failing.toString(),errorMessage);
        // Keep it in the pending migrations and persist data
        savePendingMigrationPref(failing);
    }

    private void handleMigrationNotApplied(MigrationVersion migration) {
        LOGGER.debug("Migration not applied: {}", migration.toString());
        // Persist data
        savePendingMigrationPref(migration);
    }

    private void savePendingMigrationPref(List<MigrationVersion> migrations) {
        Set<String> pendingMigrationsSet = getPendingMigrations();
        for (MigrationVersion currentMigration: migrations) {
            pendingMigrationsSet.add(currentMigration.toString());
        }
        updatePendingMigrations(pendingMigrationsSet);
    }

    private void savePendingMigrationPref(MigrationVersion migration) {
        Set<String> pendingMigrationsSet = getPendingMigrations();
        pendingMigrationsSet.add(migration.toString());
        updatePendingMigrations(pendingMigrationsSet);
    }

    private void clearPendingMigrationPref(MigrationVersion success) {
        Set<String> pendingMigrationsSet = getPendingMigrations();
        pendingMigrationsSet.remove(success.toString());
        updatePendingMigrations(pendingMigrationsSet);
    }

    private Set<String> getPendingMigrations() {
        Set<String> pendingMigrationsSet = preferences.getStringSet(PENDING_MIGRATION_LIST, new HashSet<String>());
        if (pendingMigrationsSet == null) {
            pendingMigrationsSet = new HashSet<>();
        }
        // Copy, since the set held by the preferences must not be modified
        return new HashSet<>(pendingMigrationsSet);
    }

    private void updatePendingMigrations(Set<String> pendingMigrationsSet) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(PENDING_MIGRATION_LIST, pendingMigrationsSet);
        // apply() writes to disk asynchronously. The in-memory preferences update at once, so the
        // next getPendingMigrations already sees the change.
        editor.apply();
    }

    /**
     *
     * @param migration needs to be applied
     * @return true if the migration has been applied, false if it was not applied
     * @throws WalletMigrationException if the migration fails
     */
    private boolean applyMigration(MigrationVersion migration) throws WalletMigrationException{
        switch (migration){
            case SDK_V1_to_V2:
                return SDK1to2Migration.startMigration(databaseManager, databaseCompatManager);
            default:
                // Unknown versions count as not applied and stay pending.
                return false;
        }
    }

    public List<MigrationVersion> getExecutedMigrations() {
        return executedMigrations;
    }

    public void clearExecutedMigrations() {
        executedMigrations.clear();
    }

    /**
     * This clears every key in this preferences file and the in-memory pending list. Executed
     * migrations are kept.
     */
    public void purgePendingMigrations() {
        preferences.edit().clear().apply();
        pendingMigrations.clear();
    }

    /**
     * Method used to register a new migration that needs to be executed
     * It is supposed to be called only during database upgrade or new installation
     * @param migrationVersion that needs to be registered
     */
    private void registerMigration(MigrationVersion migrationVersion) {
        // The in-memory list is deduplicated here, and the saved set by string, so registering
        // twice is harmless.
        addPendingMigration(migrationVersion);
        savePendingMigrationPref(migrationVersion);
    }

    @Override
    public void onCreate() {
        LOGGER.debug("Migration Handler: onCreate");
        //ADD all needed migration versions
        //This method is called when the database is created
        registerMigration(MigrationVersion.SDK_V1_to_V2);
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        LOGGER.debug("Migration Handler: onUpgrate {} to {}", oldVersion, newVersion);
        //ADD all the version that are needed
        //This method is called when the database is upgraded
        for(int i = ++oldVersion; i <= newVersion; i++){
            switch (i){
                case 2:{
                    registerMigration(MigrationVersion.SDK_V1_to_V2);
                    break;
                }
            }
        }
    }

}
