/*
 * get lazily builds one helper bound to the application context and returns its writable database,
 * rebuilding the helper if that context differs. delete closes the helper and removes the database
 * file, so the next get recreates it with empty tables from onCreate.
 */
package com.pelvinex.cbp.sdk.data.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's one database, shared by its DAOs so that they can join one transaction.
 */
class CbpDatabaseHelper extends SQLiteOpenHelper {

    static final String NAME = "cbp_sdk.db";

    private static CbpDatabaseHelper instance;

    private final Context context;

    private CbpDatabaseHelper(Context context) {
        // Version 1 with an empty onUpgrade, so a schema change needs a higher number and
        // migration steps there, or existing installs keep the old tables.
        super(context, NAME, null, 1);
        this.context = context;
    }

    static synchronized SQLiteDatabase get(Context context) {
        // Keying on the application context means no Activity is retained and all callers share
        // one instance.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new CbpDatabaseHelper(app);
        }
        return instance.getWritableDatabase();
    }

    static synchronized void delete(Context context) {
        if (instance != null) {
            instance.close();
            instance = null;
        }
        context.deleteDatabase(NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // atc and atc_base are NOT NULL and default to 0; the other columns may be null.
        db.execSQL("CREATE TABLE tokens (id INTEGER PRIMARY KEY AUTOINCREMENT, provisioned_id TEXT,"
                + " enrollment_id TEXT, status TEXT, last4 TEXT, token_info TEXT, api TEXT, sc INTEGER,"
                + " max_pmts INTEGER, key_exp_ts INTEGER, atc INTEGER NOT NULL DEFAULT 0,"
                + " atc_base INTEGER NOT NULL DEFAULT 0, key_a BLOB, key_b BLOB, key_c BLOB, key_d BLOB,"
                + " oda_exp_ts INTEGER)");
        db.execSQL("CREATE TABLE tvl (id INTEGER PRIMARY KEY AUTOINCREMENT, token_id INTEGER, entry TEXT)");
        db.execSQL("CREATE TABLE data_groups (token_id INTEGER, name TEXT, data BLOB, PRIMARY KEY (token_id, name))");
        db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
