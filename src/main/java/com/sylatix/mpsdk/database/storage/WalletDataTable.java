/*
 * Works on the wallet_data_container table, where each row holds a card id, a wallet data version,
 * encrypted wallet data and a checksum. loadWallets reads every row into memory. rolloverWallets
 * works from that list, re-encrypting each row from the old key to the new key. It stores a MAC
 * made with the rollover MAC key over the card id, the version and the hex of the new data, in
 * that order.
 */
package com.sylatix.mpsdk.database.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.database.model.DatabaseAccess;
import com.sylatix.mpsdk.database.model.RolloverKeys;
import com.sylatix.mpsdk.database.model.WalletDataRecord;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the Wallet Data table.
 */
public final class WalletDataTable extends TableBase {

    public WalletDataTable(DatabaseAccess databaseAccess) {
        super(databaseAccess);
    }

    /**
     * Rows are updated one at a time, and this method opens no transaction, so an exception from
     * rolloverData leaves earlier rows already rewritten.
     */
    public final void rolloverWallets(RolloverKeys rolloverKeys) throws GeneralSecurityException {
        String walletDataVersion;
        String cardId;
        byte[] rolledOverData;
        String updateQuery = "UPDATE wallet_data_container SET wallet_data = ?, checksum = ?  WHERE  card_id = ? ;";
        List<WalletDataRecord> records = loadWallets();
        for (int i = 0; i < records.size(); i++) {
            walletDataVersion = records.get(i).walletDataVersion;
            cardId = records.get(i).cardId;
            byte[] walletData = records.get(i).walletData;
            rolledOverData = rolloverKeys.cryptoEngine.rolloverData(rolloverKeys.oldKey, rolloverKeys.newKey, walletData);
            // Example: card id C1 and version 3 give C13, followed by the hex of the rolled-over
            // data.
            StringBuilder sb = new StringBuilder();
            sb.append(cardId);
            sb.append(walletDataVersion);
            sb.append(ByteArray.of(rolledOverData).toHexString());
            byte[] checksum = databaseCrypto.generateMac(rolloverKeys.macKey, sb.toString().getBytes());
            SQLiteStatement compileStatement = databaseAccess.getWritableDatabase().compileStatement(updateQuery);
            compileStatement.bindBlob(1, rolledOverData);
            compileStatement.bindBlob(2, checksum);
            // The update matches on card_id alone, so every row with that card id receives this
            // row's data and checksum.
            compileStatement.bindString(3, cardId);
            compileStatement.executeUpdateDelete();
            compileStatement.clearBindings();
            compileStatement.close();
        }
    }

    /**
     * Reads all rows, including the checksum, in the order SQLite returns them, and an empty table
     * gives an empty list. The cursor is closed before returning.
     */
    public final List<WalletDataRecord> loadWallets() {
        String query = "SELECT * FROM wallet_data_container";
        Cursor rawQuery = databaseAccess.getReadableDatabase().rawQuery(query, null);
        List<WalletDataRecord> recordComparison = new ArrayList();
        if (rawQuery.moveToFirst()) {
            while (!rawQuery.isAfterLast()) {
                WalletDataRecord walletDataRecord = new WalletDataRecord();
                walletDataRecord.cardId = rawQuery.getString(rawQuery.getColumnIndex("card_id"));
                walletDataRecord.walletDataVersion = rawQuery.getString(rawQuery.getColumnIndex("wallet_data_version"));
                byte[] blob = rawQuery.getBlob(rawQuery.getColumnIndex("wallet_data"));
                walletDataRecord.walletData = blob;
                walletDataRecord.checksum = rawQuery.getBlob(rawQuery.getColumnIndex("checksum"));
                recordComparison.add(walletDataRecord);
                rawQuery.moveToNext();
            }
        }
        rawQuery.close();
        return recordComparison;
    }
}
