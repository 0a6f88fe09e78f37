/*
 * Renames environment_container to environment_data_container inside one SQLite transaction,
 * keeping its rows and columns. The context and crypto arguments are not read. If execSQL throws,
 * setTransactionSuccessful is skipped and endTransaction rolls the rename back.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.utils.log.LogUtils;

public final class EnvironmentTableUpgrade implements DatabaseUpgradeStep {

	private final LogUtils log;

	public EnvironmentTableUpgrade() {
		log = LogUtils.getInstance("DATABASE UPGRADE");
	}

	@Override
	public final void upgrade(final SQLiteDatabase database,
			final Context applicationContext, final DatabaseCrypto databaseCrypto) {
		database.beginTransaction();
		try {
			database.execSQL("ALTER TABLE environment_container RENAME TO environment_data_container;");
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
}
