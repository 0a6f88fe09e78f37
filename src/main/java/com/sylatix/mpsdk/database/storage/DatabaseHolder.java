package com.sylatix.mpsdk.database.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sylatix.mpsdk.database.CardDataAccess;

/**
 * The library's SQLite database, one per application; the tables are made by the CardDataAccess.
 */
public final class DatabaseHolder extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mcbp_database.db";
    /** Major, minor and patch in the three low bytes: 2.4.0, above every version an upgrade knows. */
    private static final int DATABASE_VERSION = 0x020400;

    private static DatabaseHolder instance;

    private final Context context;
    public CardDataAccess cardDataAccess;

    private DatabaseHolder(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static synchronized DatabaseHolder getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new DatabaseHolder(application);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        cardDataAccess.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        cardDataAccess.upgradeDatabase(db, oldVersion, newVersion);
    }
}
