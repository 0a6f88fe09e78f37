/*
 * Stores each token's named data groups as blobs in the data_groups table of the database that
 * CbpDatabaseHelper.get returns, one row per token id and name. A read of a pair that has no row
 * gives null, and a save of an existing pair is resolved by the table's own conflict rules.
 */
package com.pelvinex.cbp.sdk.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvinex.cbp.sdk.crypto.CryptoService2;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

public class DataGroupDaoImpl implements DataGroupDao {

    private final Context context;

    public DataGroupDaoImpl(Context context, CryptoService2 cryptoService) {
        // The application context is kept rather than the caller's context, so a short-lived
        // context is not held for the life of this object.
        this.context = context.getApplicationContext();
    }

    @Override
    public void saveDataGroup(TokenKey tokenKey, String name, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("token_id", tokenKey.getTokenId());
        values.put("name", name);
        values.put("data", data);
        // CONFLICT_REPLACE deletes any row that clashes on a unique or primary key before
        // inserting, so saving again under the same key overwrites the blob instead of failing.
        CbpDatabaseHelper.get(context).insertWithOnConflict("data_groups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public byte[] getDataGroup(TokenKey tokenKey, String name) {
        try (Cursor cursor = CbpDatabaseHelper.get(context).rawQuery(
                "SELECT data FROM data_groups WHERE token_id = ? AND name = ?",
                new String[]{String.valueOf(tokenKey.getTokenId()), name})) {
            // Only the first matching row is read; no row gives null, which the interface names as
            // the absent result.
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }
}
