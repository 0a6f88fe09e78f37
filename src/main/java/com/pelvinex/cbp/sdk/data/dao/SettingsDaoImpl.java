/*
 * Keeps SDK settings as name/value rows in the settings table, each value stored as a blob. Text
 * settings pass through putString and getString as UTF-8 bytes: numbers and enum names are written
 * as their decimal or name strings and parsed back on read. The device id and passcode are stored
 * as the bytes given. A setting that was never written reads as null, which the getters return as
 * null or -1.
 */
package com.pelvinex.cbp.sdk.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvinex.cbp.sdk.crypto.CryptoService2;
import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.nio.charset.StandardCharsets;

public class SettingsDaoImpl implements SettingsDao {

    private final Context context;

    public SettingsDaoImpl(Context context, CryptoService2 cryptoService) {
        this.context = context.getApplicationContext();
    }

    /**
     * The database is fetched from CbpDatabaseHelper on every call rather than cached in a field.
     */
    private SQLiteDatabase db() {
        return CbpDatabaseHelper.get(context);
    }

    /**
     * Returns the blob of the first row with this name, or null when no such row exists.
     */
    private byte[] get(String name) {
        try (Cursor cursor = db().rawQuery("SELECT value FROM settings WHERE name = ?", new String[]{name})) {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }

    private String getString(String name) {
        byte[] value = get(name);
        return value != null ? new String(value, StandardCharsets.UTF_8) : null;
    }

    /**
     * insertWithOnConflict returns -1 on error, so true means the row was written;
     * CONFLICT_REPLACE overwrites a row that clashes on the table's unique key.
     */
    private boolean put(String name, byte[] value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        return db().insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    private boolean putString(String name, String value) {
        return put(name, value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public TokenKey getSelectedKey() {
        String value = getString("selected_key");
        // The id is stored as decimal text, so "42" gives TokenKey(42); text that is not a number
        // makes Long.parseLong throw NumberFormatException.
        return value != null ? new TokenKey(Long.parseLong(value)) : null;
    }

    @Override
    public boolean saveSelectedKey(TokenKey tokenKey) {
        return putString("selected_key", String.valueOf(tokenKey.getTokenId()));
    }

    @Override
    public boolean saveMaxTvl(Context context, int count) {
        // The count is stored as decimal text, for example 20 becomes "20", and getMaxTvl parses
        // it back.
        return putString("max_tvl", String.valueOf(count));
    }

    @Override
    public int getMaxTvl() {
        String value = getString("max_tvl");
        // -1 is the never-set result the interface documents; any stored value, including 0, is
        // returned as parsed.
        return value != null ? Integer.parseInt(value) : -1;
    }

    @Override
    public void saveCheckStatusPeriod(long period) {
        putString("check_status_period", String.valueOf(period));
    }

    @Override
    public CVMPriority getCvmPriority() {
        String value = getString("cvm_priority");
        // valueOf throws IllegalArgumentException when the stored name matches no constant, so
        // renaming a CVMPriority constant makes values stored under the old name unreadable.
        return value != null ? CVMPriority.valueOf(value) : null;
    }

    @Override
    public boolean saveCvmPriority(CVMPriority priority) {
        // The constant's name is stored, not its ordinal, so reordering the enum's constants does
        // not change what stored values mean.
        return putString("cvm_priority", priority.name());
    }

    @Override
    public byte[] getDeviceIdBytes() {
        return get("device_id");
    }

    @Override
    public void saveDeviceId(byte[] encryptedDeviceId) {
        // The bytes are written as given, with no conversion here; getDeviceIdBytes returns the
        // same bytes.
        put("device_id", encryptedDeviceId);
    }

    @Override
    public byte[] getPasscode() {
        return get("passcode");
    }

    @Override
    public void savePasscode(byte[] passcodeHash) {
        put("passcode", passcodeHash);
    }
}
