/*
 * Keeps each token's transaction verification log in the tvl table, one row per entry, with the
 * entry serialized to JSON by Gson. Reads return a token's entries in ascending id order. Trimming
 * keeps, for each listed token, the rows with the highest ids.
 */
package com.pelvinex.cbp.sdk.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.pelvinex.cbp.sdk.crypto.CryptoService2;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;

import java.util.ArrayList;
import java.util.List;

public class TvlDaoImpl implements TvlDao {

    private final Context context;
    private final Gson gson = new Gson();

    public TvlDaoImpl(Context context, CryptoService2 cryptoService) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void addTvlEntry(TokenKey tokenKey, TvlEntry entry) {
        ContentValues values = new ContentValues();
        values.put("token_id", tokenKey.getTokenId());
        // Gson writes the entry's fields as JSON, and getTvlEntries parses them back. A field
        // added to TvlEntry later is simply absent from older rows.
        values.put("entry", gson.toJson(entry));
        CbpDatabaseHelper.get(context).insert("tvl", null, values);
    }

    @Override
    public List<TvlEntry> getTvlEntries(TokenKey tokenKey) {
        List<TvlEntry> entries = new ArrayList<>();
        try (Cursor cursor = CbpDatabaseHelper.get(context).rawQuery(
                "SELECT entry FROM tvl WHERE token_id = ? ORDER BY id", new String[]{String.valueOf(tokenKey.getTokenId())})) {
            while (cursor.moveToNext()) {
                entries.add(gson.fromJson(cursor.getString(0), TvlEntry.class));
            }
        }
        return entries;
    }

    @Override
    public void trimTvlRecords(int count, List<TokenData> tokens) {
        for (TokenData token : tokens) {
            String id = String.valueOf(token.getTokenKey().getTokenId());
            // Example: a token whose rows have ids 1 to 5, with count 3. The subquery keeps 5, 4
            // and 3, and rows 1 and 2 are deleted. A count of 0 keeps none. SQLite treats a
            // negative LIMIT as no limit, so every row is kept. Tokens not in the list are
            // untouched.
            CbpDatabaseHelper.get(context).delete("tvl", "token_id = ? AND id NOT IN (SELECT id FROM tvl"
                    + " WHERE token_id = ? ORDER BY id DESC LIMIT ?)", new String[]{id, id, String.valueOf(count)});
        }
    }
}
