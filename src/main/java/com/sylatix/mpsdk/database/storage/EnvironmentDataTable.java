/*
 * Reads the rows of environment_data_container and re-encrypts the stored remote address during a
 * storage key rollover. Reading gives raw blobs, with no decryption or checksum check; the
 * rollover reads all rows first and then writes each new value with a fresh MAC.
 */
package com.sylatix.mpsdk.database.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.database.model.DatabaseAccess;
import com.sylatix.mpsdk.database.model.EnvironmentDataRow;
import com.sylatix.mpsdk.database.model.RolloverKeys;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * The environment_data_container table: the remote-management address. A row's checksum covers
 * the hex of the encrypted address.
 */
public final class EnvironmentDataTable extends TableBase {

    public EnvironmentDataTable(DatabaseAccess databaseAccess) {
        super(databaseAccess);
    }

    /**
     * Each call queries the database afresh; an empty table gives an empty list.
     */
    public List<EnvironmentDataRow> getEnvironmentRows() {
        List<EnvironmentDataRow> rows = new ArrayList<>();
        Cursor cursor = openHelper.getReadableDatabase().rawQuery("SELECT * FROM environment_data_container", null);
        while (cursor.moveToNext()) {
            EnvironmentDataRow row = new EnvironmentDataRow();
            row.remoteUrl = cursor.getBlob(cursor.getColumnIndex("remote_url"));
            row.checksum = cursor.getBlob(cursor.getColumnIndex("checksum"));
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    /** Re-encrypts the address to the new storage key, checksummed with the new MAC key. */
    public void rolloverEnvironment(RolloverKeys rolloverKeys) throws GeneralSecurityException {
        for (EnvironmentDataRow row : getEnvironmentRows()) {
            // A NULL address has nothing to re-encrypt and gets no update of its own.
            if (row.remoteUrl == null) {
                continue;
            }
            byte[] value = rolloverKeys.cryptoEngine.rolloverData(rolloverKeys.oldKey, rolloverKeys.newKey, row.remoteUrl);
            SQLiteStatement statement = openHelper.getWritableDatabase().compileStatement(
                    "UPDATE environment_data_container SET remote_url = ?, checksum = ?");
            try {
                statement.bindBlob(1, value);
                // The MAC is over the hex text of the new ciphertext, the form the class's
                // checksum rule names, and uses the rollover's new MAC key rather than the default
                // one.
                statement.bindBlob(2, databaseCrypto.generateMac(rolloverKeys.macKey, ByteArray.of(value).toHexString().getBytes()));
                statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
        }
    }
}
