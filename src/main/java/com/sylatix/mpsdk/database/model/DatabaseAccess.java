/*
 * Bundles the context, storage crypto, open helper and incident service handed to each table;
 * TableBase takes its open helper, crypto and incident service from these fields.
 */
package com.sylatix.mpsdk.database.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.database.storage.DatabaseHolder;

/**
 * What every table works with: the database, the storage crypto and the incident service.
 */
public final class DatabaseAccess {
    public final Context context;
    public final DatabaseCrypto databaseCrypto;
    /**
     * Both getters below delegate here, so tables built from one bundle share this helper's
     * database.
     */
    public final DatabaseHolder databaseHolder;
    /**
     * May be null; TableBase then turns the integrity checks off.
     */
    public final SecurityIncidentService securityIncidentService;

    public DatabaseAccess(Context context, DatabaseCrypto databaseCrypto, DatabaseHolder databaseHolder,
            SecurityIncidentService securityIncidentService) {
        this.context = context;
        this.databaseCrypto = databaseCrypto;
        this.databaseHolder = databaseHolder;
        this.securityIncidentService = securityIncidentService;
    }

    public SQLiteDatabase getReadableDatabase() {
        return databaseHolder.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDatabase() {
        return databaseHolder.getWritableDatabase();
    }
}
