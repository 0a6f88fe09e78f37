/*
 * Runs the database upgrade steps in a fixed sequence. Each step is created by an UpgradeFactory
 * from an UpgradeCase and is given the passed database plus this runner's context and crypto
 * fields, so those fields must be set before running.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.upgrade.utils.types.UpgradeCase;

public final class DatabaseUpgradeRunner {
  public final LogUtils logger = LogUtils.getInstance("DATABASE UPGRADE");
  public SQLiteDatabase database;
  public DatabaseCrypto crypto;
  public DatabaseUpgradeHelper upgradeHelper;
  public Context context;

  /**
   * Steps run as UPGRADE_TRANSACTION_LOG, UPGRADE_SEPARATE_MODULE_FOR_ONE_ZERO_SERIES,
   * UPGRADE_TWO_ZERO_STRUCTURE, then UPGRADE_TWO_TWO_WITH_TAMPER_DETECTION. Each starts only after
   * the previous one returns, and an exception stops the rest.
   */
  public final void runUpgrades(UpgradeFactory factory, SQLiteDatabase db) {
    factory.createUpgrade(UpgradeCase.UPGRADE_TRANSACTION_LOG).upgrade(db, this.context, this.crypto);
    factory.createUpgrade(UpgradeCase.UPGRADE_SEPARATE_MODULE_FOR_ONE_ZERO_SERIES).upgrade(db, this.context, this.crypto);
    this.upgradeTwoZeroStructure(factory, db);
    this.upgradeTwoTwoWithTamperDetection(factory, db);
  }

  public final void upgradeTwoZeroStructure(UpgradeFactory factory, SQLiteDatabase db) {
    factory.createUpgrade(UpgradeCase.UPGRADE_TWO_ZERO_STRUCTURE).upgrade(db, this.context, this.crypto);
  }

  public final void upgradeTwoTwoWithTamperDetection(UpgradeFactory factory, SQLiteDatabase db) {
    factory.createUpgrade(UpgradeCase.UPGRADE_TWO_TWO_WITH_TAMPER_DETECTION).upgrade(db, this.context, this.crypto);
  }
}
