/*
 * Stores the encrypted mobile keys, checks each row's checksum against its fields, and re-encrypts
 * all keys during a storage key rollover. A lookup runs the integrity check first, then removes
 * only the storage encryption, handing back data still under the remote-management key encryption
 * key. The check and the rollover both read every row through loadRows and build the row text the
 * same way, so a rolled-over row's new checksum covers exactly what the check will rebuild from
 * it.
 */
package com.sylatix.mpsdk.database.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.database.model.DatabaseAccess;
import com.sylatix.mpsdk.database.model.MobileKeyRow;
import com.sylatix.mpsdk.database.model.RolloverKeys;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * The mobile_keys table. A row's checksum covers key set id, key type and the hex of the
 * encrypted key, in that order.
 */
public final class MobileKeyTable extends TableBase {

    public MobileKeyTable(DatabaseAccess databaseAccess) {
        super(databaseAccess);
    }

    /** The key as the server's key encryption key left it, or null when none is stored. */
    public RMKekEncryptedData loadMobileKey(String mobileKeySetId, String mobileKeyType) {
        // The check returns nothing, so after a mismatch is reported the lookup still goes on
        // unless the incident service throws.
        checkIntegrity();
        Cursor cursor = openHelper.getReadableDatabase().rawQuery(
                "SELECT mobile_key_value FROM mobile_keys WHERE mobile_keyset_id = ? AND mobile_key_type = ?",
                new String[]{mobileKeySetId, mobileKeyType});
        RMKekEncryptedData key = null;
        // Only the first matching row is used; no match leaves key null.
        if (cursor.moveToFirst()) {
            key = new RMKekEncryptedData(decrypt(new DstDekEncryptedData(cursor.getBlob(0))));
        }
        cursor.close();
        return key;
    }

    private List<MobileKeyRow> loadRows() {
        List<MobileKeyRow> rows = new ArrayList<>();
        Cursor cursor = openHelper.getReadableDatabase().rawQuery("SELECT * FROM mobile_keys", null);
        while (cursor.moveToNext()) {
            MobileKeyRow row = new MobileKeyRow();
            row.mobileKeySetId = cursor.getString(cursor.getColumnIndex("mobile_keyset_id"));
            row.mobileKeyType = cursor.getString(cursor.getColumnIndex("mobile_key_type"));
            row.mobileKeyValue = cursor.getBlob(cursor.getColumnIndex("mobile_key_value"));
            row.checksum = cursor.getBlob(cursor.getColumnIndex("checksum"));
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    public void checkIntegrity() {
        if (!incidentHandler.isEnabled()) {
            log.infoLog("Mobile Key Table | Security incident service is disabled");
            return;
        }
        // Stops at the first bad row, so a table with several bad rows raises one incident per
        // call.
        for (MobileKeyRow row : loadRows()) {
            String rowText = row.mobileKeySetId + row.mobileKeyType + ByteArray.of(row.mobileKeyValue);
            if (hasChecksumMismatch("Mobile key table", row.checksum, rowText.getBytes())) {
                reportSecurityIncident();
                return;
            }
        }
    }

    /** Re-encrypts every key to the new storage key, checksummed with the new MAC key. */
    public void rolloverMobileKeys(RolloverKeys rolloverKeys) throws GeneralSecurityException {
        for (MobileKeyRow row : loadRows()) {
            // rolloverData turns the blob under the old key into one under the new key; a
            // GeneralSecurityException from it leaves this method at that row.
            byte[] value = rolloverKeys.cryptoEngine.rolloverData(rolloverKeys.oldKey, rolloverKeys.newKey, row.mobileKeyValue);
            String rowText = row.mobileKeySetId + row.mobileKeyType + ByteArray.of(value);
            SQLiteStatement statement = openHelper.getWritableDatabase().compileStatement(
                    "UPDATE mobile_keys SET mobile_key_value = ?, checksum = ? WHERE mobile_keyset_id = ? AND mobile_key_type = ?");
            statement.bindBlob(1, value);
            statement.bindBlob(2, databaseCrypto.generateMac(rolloverKeys.macKey, rowText.getBytes()));
            // The WHERE binds use the key set id and type read from the same row, so each
            // statement targets that row's pair.
            statement.bindString(3, row.mobileKeySetId);
            statement.bindString(4, row.mobileKeyType);
            statement.executeUpdateDelete();
            statement.close();
        }
    }
}
