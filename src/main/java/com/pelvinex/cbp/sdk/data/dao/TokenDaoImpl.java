/*
 * Persists tokens in the tokens table and, in deleteAllTokens, also clears the tvl and data_groups
 * tables. Single-row reads go through query, which returns a cursor already on the row or null for
 * an unknown id, and each getter maps that null to its own absent result. A token's TokenInfo is
 * split on write: last4 and a JSON copy without the token number and dynamic parameters go to text
 * columns, the dynamic parameters go to api, sc, max_pmts and key_exp_ts, and key material goes to
 * key_a to key_d. insertToken creates the row and then fills it through the update methods.
 * Callers can group writes with beginTransaction, commitTransaction and endTransaction.
 */
package com.pelvinex.cbp.sdk.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.sdk.crypto.CryptoMode;
import com.pelvinex.cbp.sdk.crypto.CryptoService2;
import com.pelvinex.cbp.sdk.data.dao.entity.TokenDataItem;
import com.pelvinex.cbp.sdk.data.dao.entity.TokenRecord;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;
import com.pelvinex.cbp.sdk.keys.TokenKeyMaterial;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TokenDaoImpl implements TokenDao {

    private final Context context;
    private final CryptoService2 cryptoService;
    /**
     * A single Gson instance writes and reads the token_info JSON column.
     */
    private final Gson gson = new Gson();

    public TokenDaoImpl(Context context, CryptoService2 cryptoService) {
        this.context = context.getApplicationContext();
        this.cryptoService = cryptoService;
    }

    private SQLiteDatabase db() {
        return CbpDatabaseHelper.get(context);
    }

    /**
     * The token id is bound as a string because rawQuery and update take their selection arguments
     * as strings.
     */
    private static String[] id(TokenKey tokenKey) {
        return new String[]{String.valueOf(tokenKey.getTokenId())};
    }

    /**
     * The column list is spliced into the SQL text, so only this class's fixed column lists are
     * passed. The caller closes the returned cursor; the try-with-resources blocks that call this
     * accept a null resource and then close nothing.
     */
    private Cursor query(String columns, TokenKey tokenKey) {
        Cursor cursor = db().rawQuery("SELECT " + columns + " FROM tokens WHERE id = ?", id(tokenKey));
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * An unknown id matches no row, so the update silently changes nothing.
     */
    private void update(TokenKey tokenKey, ContentValues values) {
        db().update("tokens", values, "id = ?", id(tokenKey));
    }

    @Override
    public long getReplenishInterval() {
        // 0 stays the result when no active token has a key_exp_ts, which the interface documents
        // as "none will expire".
        long interval = 0;
        long now = System.currentTimeMillis();
        try (Cursor cursor = db().rawQuery("SELECT key_exp_ts FROM tokens WHERE status = ? AND key_exp_ts IS NOT NULL",
                new String[]{TokenStatus.ACTIVE.getValue()})) {
            while (cursor.moveToNext()) {
                // key_exp_ts is in seconds, hence the factor of 1000, and the floor is one minute.
                // For example, a key that expired 10 s ago gives max(-10000, 60000) = 60000 ms,
                // and one expiring in 5 minutes gives 300000 ms.
                long left = Math.max(cursor.getLong(0) * 1000 - now, 60_000L);
                // 0 marks "no row yet", so the first row sets the interval and later rows keep the
                // minimum; left is never below 60000, so 0 cannot be mistaken for a real value.
                interval = interval == 0 ? left : Math.min(interval, left);
            }
        }
        return interval;
    }

    @Override
    public boolean hasToken(TokenKey tokenKey) {
        // Existence is tested through the status column, so a row whose status is NULL also counts
        // as absent.
        return getTokenStatusString(tokenKey) != null;
    }

    @Override
    public String getTokenStatusString(TokenKey tokenKey) {
        try (Cursor cursor = query("status", tokenKey)) {
            return cursor != null ? cursor.getString(0) : null;
        }
    }

    @Override
    public TokenRecord getTokenRecord(Context context, TokenKey tokenKey) {
        try (Cursor cursor = query("api, sc, atc, atc_base, max_pmts, key_exp_ts", tokenKey)) {
            if (cursor == null) {
                return null;
            }
            // sc, max_pmts and key_exp_ts keep SQL NULL as a Java null through isNull. atc and
            // atc_base are read with getInt, which yields 0 for NULL.
            return new TokenRecord(cursor.getString(0), cursor.isNull(1) ? null : cursor.getInt(1), cursor.getInt(2),
                    cursor.getInt(3), cursor.isNull(4) ? null : cursor.getInt(4),
                    cursor.isNull(5) ? null : cursor.getLong(5));
        }
    }

    @Override
    public TokenData getTokenData(TokenKey tokenKey) {
        try (Cursor cursor = query("last4, status", tokenKey)) {
            return cursor != null ? new TokenData(tokenKey, cursor.getString(0), cursor.getString(1)) : null;
        }
    }

    @Override
    public List<TokenDataItem> listTokens() {
        List<TokenDataItem> items = new ArrayList<>();
        // Tokens come in id order, and each one costs a further query through getTokenDataItem.
        for (TokenData tokenData : getAllTokenData()) {
            items.add(getTokenDataItem(tokenData.getTokenKey()));
        }
        return items;
    }

    @Override
    public List<TokenData> getAllTokenData() {
        List<TokenData> tokens = new ArrayList<>();
        try (Cursor cursor = db().rawQuery("SELECT id, last4, status FROM tokens ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                tokens.add(new TokenData(new TokenKey(cursor.getLong(0)), cursor.getString(1), cursor.getString(2)));
            }
        }
        return tokens;
    }

    @Override
    public void beginTransaction() {
        // Order of calls: beginTransaction, then commitTransaction only when every write
        // succeeded, then endTransaction in all cases.
        db().beginTransaction();
    }

    @Override
    public void commitTransaction() {
        // This only marks the transaction as successful; nothing is written until endTransaction,
        // and ending without this mark rolls back.
        db().setTransactionSuccessful();
    }

    @Override
    public void endTransaction() {
        db().endTransaction();
    }

    @Override
    public TokenKeyMaterial getTokenKeyMaterial(TokenKey tokenKey) {
        try (Cursor cursor = query("key_a, key_b, key_c", tokenKey)) {
            // Any of the three blobs can be null when its column is NULL.
            return cursor != null ? new TokenKeyMaterial(cursor.getBlob(0), cursor.getBlob(1), cursor.getBlob(2)) : null;
        }
    }

    @Override
    public byte[] getEncryptedKeyBytes(TokenKey tokenKey) {
        try (Cursor cursor = query("key_d", tokenKey)) {
            return cursor != null ? cursor.getBlob(0) : null;
        }
    }

    @Override
    public void updateTokenKeys(TokenKey tokenKey, TokenKeyMaterial keyMaterial, byte[] encryptedKeyBytes) {
        ContentValues values = new ContentValues();
        // All four key columns are replaced together; a null value stores NULL in its column.
        values.put("key_a", keyMaterial.getKeyA());
        values.put("key_b", keyMaterial.getKeyB());
        values.put("key_c", keyMaterial.getKeyC());
        values.put("key_d", encryptedKeyBytes);
        update(tokenKey, values);
    }

    @Override
    public TokenDataItem getTokenDataItem(TokenKey tokenKey) {
        try (Cursor cursor = query("provisioned_id, token_info", tokenKey)) {
            // The stored JSON has no token or dynParams fields, so the TokenInfo parsed from it
            // lacks them.
            return cursor != null
                    ? new TokenDataItem(cursor.getString(0), gson.fromJson(cursor.getString(1), TokenInfo.class)) : null;
        }
    }

    @Override
    public TokenInfo.DynParams getDynParams(Context context, TokenKey tokenKey) {
        TokenRecord record = getTokenRecord(context, tokenKey);
        // Built only from the column values that getTokenRecord reads; the last argument is passed
        // as null.
        return record != null
                ? new TokenInfo.DynParams(record.getApi(), record.getSc(), record.getKeyExpTS(), record.getMaxPmts(), null) : null;
    }

    @Override
    public String getOdaData(TokenKey tokenKey) {
        TokenKeyMaterial keyMaterial = getTokenKeyMaterial(tokenKey);
        byte[] keyC = keyMaterial != null ? keyMaterial.getKeyC() : null;
        // key_c holds the ODA data that updateOdaData writes. It is decrypted in SDAR mode and
        // decoded as UTF-8, and the result is null when the token or key_c is missing.
        return keyC != null ? new String(cryptoService.decrypt(context, keyC, CryptoMode.SDAR), StandardCharsets.UTF_8) : null;
    }

    @Override
    public void updateAtc(Context context, TokenKey tokenKey, int atc) {
        ContentValues values = new ContentValues();
        // Only atc changes; atc_base stays put, so atc - atc_base counts the payments since the
        // last updateDynParams, as TokenRecord.isReplenishable uses it.
        values.put("atc", atc);
        update(tokenKey, values);
    }

    @Override
    public TokenKey insertToken(String provisionedTokenId, String enrollmentId, String status, TokenInfo tokenInfo,
                                TokenKeyMaterial keyMaterial, byte[] encryptedKeyBytes) {
        ContentValues values = new ContentValues();
        values.put("provisioned_id", provisionedTokenId);
        values.put("enrollment_id", enrollmentId);
        values.put("status", status);
        // insertOrThrow throws SQLException on failure instead of returning -1; the new row id
        // becomes the token key.
        long id = db().insertOrThrow("tokens", null, values);
        TokenKey tokenKey = new TokenKey(id);
        // The row must exist before these calls because each one updates by id. They are separate
        // statements, so a caller that needs all or nothing wraps insertToken in a transaction.
        updateTokenInfo(tokenKey, tokenInfo);
        // tokenInfo needs a non-null hceData holding dynParams here; otherwise this line throws
        // NullPointerException.
        updateDynParams(tokenKey, tokenInfo.getHceData().getDynParams());
        updateTokenKeys(tokenKey, keyMaterial, encryptedKeyBytes);
        return tokenKey;
    }

    @Override
    public void updateTokenInfo(TokenKey tokenKey, TokenInfo tokenInfo) {
        // The token number and the keys are kept encrypted elsewhere; dynamic parameters in columns.
        JsonObject json = gson.toJsonTree(tokenInfo).getAsJsonObject();
        // Both removals happen on the JSON tree only, so the caller's TokenInfo object keeps its
        // token and dynParams.
        json.remove("token");
        // A TokenInfo without hceData makes getAsJsonObject return null and this line throw
        // NullPointerException.
        json.getAsJsonObject("hceData").remove("dynParams");
        ContentValues values = new ContentValues();
        values.put("last4", tokenInfo.getLast4());
        values.put("token_info", json.toString());
        update(tokenKey, values);
    }

    @Override
    public void updateDynParams(TokenKey tokenKey, TokenInfo.DynParams dynParams) {
        ContentValues values = new ContentValues();
        values.put("api", dynParams.getApi());
        values.put("sc", dynParams.getSc());
        values.put("max_pmts", dynParams.getMaxPmts());
        values.put("key_exp_ts", dynParams.getKeyExpTS());
        update(tokenKey, values);
        // This resets the payment baseline. For example, with atc 37 and max_pmts 10, atc_base
        // becomes 37 and the token is due for replenishment again once atc reaches 47.
        db().execSQL("UPDATE tokens SET atc_base = atc WHERE id = ?", id(tokenKey));
    }

    @Override
    public void updateTokenStatus(TokenKey tokenKey, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        update(tokenKey, values);
    }

    @Override
    public void updateOdaData(TokenKey tokenKey, byte[] encryptedOdaData, long odaExpTS) {
        ContentValues values = new ContentValues();
        // This overwrites key_c, the column getOdaData decrypts; key_a, key_b and key_d are left
        // as they are.
        values.put("key_c", encryptedOdaData);
        values.put("oda_exp_ts", odaExpTS);
        update(tokenKey, values);
    }

    @Override
    public long getOdaExpTS(TokenKey tokenKey) {
        try (Cursor cursor = query("oda_exp_ts", tokenKey)) {
            // -1 covers both an unknown token and a NULL oda_exp_ts.
            return cursor != null && !cursor.isNull(0) ? cursor.getLong(0) : -1;
        }
    }

    @Override
    public TokenKey getTokenKeyForProvisionedTokenId(String provisionedTokenId) {
        try (Cursor cursor = db().rawQuery("SELECT id FROM tokens WHERE provisioned_id = ?", new String[]{provisionedTokenId})) {
            // If several rows share a provisioned id, only the first one returned is used.
            return cursor.moveToFirst() ? new TokenKey(cursor.getLong(0)) : null;
        }
    }

    @Override
    public void deleteAllTokens() {
        // Only these three tables are cleared; the settings table, including selected_key, is left
        // as it is.
        db().delete("tokens", null, null);
        db().delete("tvl", null, null);
        db().delete("data_groups", null, null);
    }
}
