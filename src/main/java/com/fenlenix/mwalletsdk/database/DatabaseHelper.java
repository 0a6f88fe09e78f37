/*
 * Adapts SQLiteOpenHelper to a DatabaseHandler. The platform decides when to create or upgrade
 * from dbVersion, and both callbacks are passed to the handler unchanged.
 */
package com.fenlenix.mwalletsdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private DatabaseHandler baseHandler;

    public DatabaseHelper(Context context, DatabaseHandler baseHandler, String dbName, int dbVersion) {
        // A null factory selects the default cursor factory.
        super(context, dbName, null, dbVersion);
        this.baseHandler = baseHandler;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDb) {
        baseHandler.onCreate(sqLiteDb);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDb, int oldVersion, int newVersion) {
        baseHandler.onUpgrade(sqLiteDb, oldVersion, newVersion);
    }
}
