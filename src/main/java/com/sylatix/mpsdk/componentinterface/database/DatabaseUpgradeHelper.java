package com.sylatix.mpsdk.componentinterface.database;

/**
 * Helps an upgrade from an older database; given through McbpDataBase.usingOptionalDatabaseUpgradeHelper.
 */
public interface DatabaseUpgradeHelper {
}
