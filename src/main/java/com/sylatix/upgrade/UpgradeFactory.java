/*
 * Maps each UpgradeCase to the DatabaseUpgradeStep that performs it, giving each step the shared
 * DatabaseUpgradeHelper when it needs one. Every call logs the case and returns a new step
 * instance.
 */
package com.sylatix.upgrade;

import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.upgrade.utils.version.ModuleSeries;
import com.sylatix.upgrade.utils.version.UpgradeCase;

public final class UpgradeFactory {
    private final DatabaseUpgradeHelper upgradeHelper;
    private final LogUtils logger = LogUtils.getInstance("DATABASE UPGRADE");

    public UpgradeFactory(DatabaseUpgradeHelper upgradeHelper) {
        this.upgradeHelper = upgradeHelper;
    }

    /**
     * Cases not listed in the switch throw UnsupportedOperationException instead of returning
     * null.
     */
    public final DatabaseUpgradeStep createUpgradeStep(UpgradeCase upgradeCase) {
        logger.infoLog("Upgrade Case : " + upgradeCase);
        switch (upgradeCase) {
            case UPGRADE_TWO_THREE_ONE:
                return new EnvironmentTableUpgrade();
            case UPGRADE_TWO_TWO_WITH_TAMPER_DETECTION:
                return new LegacyDatabaseUpgrade(upgradeHelper);
            case UPGRADE_TWO_ZERO_STRUCTURE:
                return new LegacyDatabaseUpgrader(upgradeHelper);
            // Both separate-module cases use CardProfileUpgrade; only the series constant differs,
            // and it picks the legacy profile parser.
            case UPGRADE_SEPARATE_MODULE_FOR_ONE_ZERO_SERIES:
                return new CardProfileUpgrade(ModuleSeries.ONE_ZERO_SERIES, upgradeHelper);
            case UPGRADE_SEPARATE_MODULE_FOR_ONE_ONE_SERIES:
                return new CardProfileUpgrade(ModuleSeries.ONE_ONE_SERIES, upgradeHelper);
            case UPGRADE_TRANSACTION_LOG:
                return new TransactionLogUpgrade();
            // This case re-keys the mobile keys, card profiles and session keys from the device
            // ID-derived key to the Android ID-derived key.
            case UPGRADE_IMEI_TO_ANDROID_ID:
                return new MobileKeyUpgrade(upgradeHelper);
            default:
                throw new UnsupportedOperationException("unable to upgrade database from unknown version " + upgradeCase);
        }
    }
}
