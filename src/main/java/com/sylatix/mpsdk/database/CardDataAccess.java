package com.sylatix.mpsdk.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * What the database's open helper calls back to create or upgrade the tables.
 */
public interface CardDataAccess {
    void createTables(SQLiteDatabase sqLiteDatabase);

    void upgradeDatabase(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion);
}
