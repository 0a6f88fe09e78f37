package com.fenlenix.mwalletsdk.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Interface for classes capable to handle onCreate and onUpgrade database calls
 */
public interface DatabaseHandler {

    /**
     * This value becomes the SQLiteOpenHelper version. A null would fail when it is unboxed to
     * int.
     */
    Integer getDatabaseVersion();

    void onCreate(SQLiteDatabase sqLiteDb);

    void onUpgrade(SQLiteDatabase sqLiteDb, int oldVersion, int newVersion);
}
