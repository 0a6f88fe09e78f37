/*
 * Stores encrypted transaction credentials in the transaction_credentials_list table, one row per
 * card id and credential id, and guards each row with a checksum over its fields. Every write path
 * builds the same text in the same order: card id, credential id, status, ATC, time stamp, data
 * version and the hex of the encrypted credential. checkIntegrity rebuilds that text from the
 * stored row to compare against the stored checksum. saveCredential and updateEncryptedData
 * encrypt through the inherited helpers, while rolloverCredentials re-encrypts under a new key and
 * uses the rollover MAC key. loadCredentialData runs the full integrity check before reading, and
 * a mismatch leads to reportSecurityIncident.
 */
package com.sylatix.mpsdk.database.storage;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.exception.DuplicateTransactionCredential;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.database.model.DatabaseAccess;
import com.sylatix.mpsdk.database.model.RolloverKeys;
import com.sylatix.mpsdk.database.model.TransactionCredentialRecord;
import com.sylatix.mpsdk.database.util.DatabaseResultCodes;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Represents the Transaction Credential table, and includes specific encryption / decryption methods.
 */
public final class TransactionCredentialTable extends TableBase {

    public TransactionCredentialTable(DatabaseAccess databaseAccess) {
        super(databaseAccess);
    }

    /**
     * Copies only the first row of the cursor into a new record, and an empty cursor gives a
     * record whose fields keep their defaults. The checksum column is not read here. The cursor is
     * closed before returning, so callers pass a fresh query and must not use it afterwards. ATC
     * and status are read as long and narrowed to int.
     */
    public static TransactionCredentialRecord readCredential(Cursor cursor) {
        TransactionCredentialRecord transactionCredentialRecord = new TransactionCredentialRecord();
        if (cursor.moveToFirst()) {
            transactionCredentialRecord.cardId = cursor.getString(cursor.getColumnIndex("card_id"));
            transactionCredentialRecord.atc = (int) cursor.getLong(cursor.getColumnIndex("atc"));
            transactionCredentialRecord.credential = cursor.getBlob(cursor.getColumnIndex("credential"));
            transactionCredentialRecord.timeStamp = cursor.getString(cursor.getColumnIndex("time_stamp"));
            transactionCredentialRecord.credentialId = cursor.getString(cursor.getColumnIndex("credential_id"));
            transactionCredentialRecord.credentialStatus = (int) cursor.getLong(cursor.getColumnIndex("credential_status"));
            transactionCredentialRecord.credentialDataVersion = cursor.getString(cursor.getColumnIndex("credential_data_version"));
        }
        cursor.close();
        return transactionCredentialRecord;
    }

    /**
     * Reads the whole table into memory, including the stored checksum, in the order SQLite
     * returns the rows, and an empty table gives an empty list. Rollover and checkIntegrity both
     * work from this snapshot, so rows written after the query are not seen by them.
     */
    private List<TransactionCredentialRecord> loadCredentials() {
        String query = "SELECT * FROM transaction_credentials_list";
        Cursor rawQuery = databaseAccess.getReadableDatabase().rawQuery(query, null);
        List<TransactionCredentialRecord> recordComparison = new ArrayList();
        if (rawQuery.moveToFirst()) {
            while (!rawQuery.isAfterLast()) {
                TransactionCredentialRecord transactionCredentialRecord = new TransactionCredentialRecord();
                transactionCredentialRecord.cardId = rawQuery.getString(rawQuery.getColumnIndex("card_id"));
                transactionCredentialRecord.atc = (int) rawQuery.getLong(rawQuery.getColumnIndex("atc"));
                transactionCredentialRecord.credential = rawQuery.getBlob(rawQuery.getColumnIndex("credential"));
                transactionCredentialRecord.timeStamp = rawQuery.getString(rawQuery.getColumnIndex("time_stamp"));
                transactionCredentialRecord.credentialId = rawQuery.getString(rawQuery.getColumnIndex("credential_id"));
                transactionCredentialRecord.credentialStatus = (int) rawQuery.getLong(rawQuery.getColumnIndex("credential_status"));
                transactionCredentialRecord.credentialDataVersion = rawQuery.getString(rawQuery.getColumnIndex("credential_data_version"));
                transactionCredentialRecord.checksum = rawQuery.getBlob(rawQuery.getColumnIndex("checksum"));
                recordComparison.add(transactionCredentialRecord);
                rawQuery.moveToNext();
            }
        }
        rawQuery.close();
        return recordComparison;
    }

    /**
     * Re-encrypts every credential from the old key to the new key and stores a fresh MAC made
     * with the rollover MAC key rather than computeChecksum. Status, ATC, time stamp and version
     * are kept as stored and go into the MAC text in the same order that checkIntegrity uses.
     */
    public final void rolloverCredentials(RolloverKeys rolloverKeys) throws GeneralSecurityException {
        String cardId;
        String timeStamp;
        String credentialId;
        String dataVersion;
        String updateQuery = "UPDATE transaction_credentials_list SET credential = ?, checksum = ?  WHERE  card_id = ? AND credential_id = ? ";
        List<TransactionCredentialRecord> records = loadCredentials();
        for (int i = 0; i < records.size(); i++) {
            cardId = records.get(i).cardId;
            timeStamp = records.get(i).timeStamp;
            credentialId = records.get(i).credentialId;
            int atc = records.get(i).atc;
            int credentialStatus = records.get(i).credentialStatus;
            dataVersion = records.get(i).credentialDataVersion;
            byte[] credential = records.get(i).credential;
            byte[] rolledOverData;
            // A GeneralSecurityException here ends the loop, and rows already updated stay
            // rewritten because this method opens no transaction.
            rolledOverData = rolloverKeys.cryptoEngine.rolloverData(rolloverKeys.oldKey, rolloverKeys.newKey, credential);
            StringBuilder sb = new StringBuilder();
            sb.append(cardId);
            sb.append(credentialId);
            sb.append(String.valueOf(credentialStatus));
            sb.append(String.valueOf(atc));
            sb.append(timeStamp);
            sb.append(dataVersion);
            sb.append(ByteArray.of(rolledOverData).toHexString());
            byte[] checksum = databaseCrypto.generateMac(rolloverKeys.macKey, sb.toString().getBytes());
            // One statement is compiled, bound and closed per row, and its WHERE clause on card id
            // and credential id targets only the row just read.
            SQLiteStatement compileStatement = databaseAccess.getWritableDatabase().compileStatement(updateQuery);
            compileStatement.bindBlob(1, rolledOverData);
            compileStatement.bindBlob(2, checksum);
            compileStatement.bindString(3, cardId);
            compileStatement.bindString(4, credentialId);
            compileStatement.executeUpdateDelete();
            compileStatement.clearBindings();
            compileStatement.close();
        }
    }

    /**
     * Inserts a credential row when none exists for the card id and credential id. Otherwise it
     * updates status, ATC, encrypted credential, checksum and, when one is given, the time stamp.
     * The credential is encrypted before anything is written. Existence is decided by
     * loadCredentialData, which also runs checkIntegrity and decrypts any existing row. Writes go
     * through the caller's database handle, and the method is synchronized on this table object.
     */
    public final synchronized void saveCredential(String cardId, String credentialId, int credentialStatus, int atc, String timeStamp, byte[] credential, String dataVersion, SQLiteDatabase database) {
        String insertQuery = "INSERT INTO transaction_credentials_list ( card_id , credential_id , credential_status , atc , time_stamp , credential , credential_data_version , checksum )  VALUES (?,?,?,?,?,?,?,?);";
        String timeStampText = "";
        String updateQuery = "UPDATE transaction_credentials_list SET credential_status = ? , atc = ?";
        try {
            DstDekEncryptedData wrapCredential = encrypt(credential);
            // A null result means no row exists for the pair, and it picks the insert branch below
            // instead of the update branch.
            byte[] loadCredentialData = loadCredentialData(cardId, credentialId);
            // Example: card id C1, credential id K7, status 1, ATC 12, time stamp T and version 2
            // give C1K7112T2, followed by the hex of the encrypted credential.
            StringBuilder sb = new StringBuilder();
            sb.append(cardId);
            sb.append(credentialId);
            sb.append(String.valueOf(credentialStatus));
            sb.append(String.valueOf(atc));
            // For a new row, a null time stamp adds empty text to the checksum. Appending null
            // directly would add the word "null". For an existing row, the stored time stamp is
            // kept, so the checksum uses it as checkIntegrity reads it.
            if (timeStamp != null) {
                timeStampText = timeStamp;
            }
            if (timeStamp == null && loadCredentialData != null) {
                // The stored time stamp is read through the caller's database handle, and
                // readCredential closes this cursor.
                sb.append(readCredential(database.rawQuery("SELECT * FROM transaction_credentials_list WHERE card_id = ? AND credential_id = ? ", new String[]{cardId, credentialId})).timeStamp);
            } else {
                sb.append(timeStampText);
            }
            sb.append(dataVersion);
            sb.append(ByteArray.of(wrapCredential.getEncryptedData()).toHexString());
            // The same text is rebuilt by checkIntegrity, so any change to the field order here
            // must also be made there and in the rollover and re-encryption paths.
            byte[] computeChecksum = computeChecksum(sb.toString());
            SQLiteStatement compileStatement;
            if (loadCredentialData == null) {
                compileStatement = database.compileStatement(insertQuery);
                compileStatement.bindString(1, cardId);
                compileStatement.bindString(2, credentialId);
                compileStatement.bindLong(3, (long) credentialStatus);
                compileStatement.bindLong(4, (long) atc);
                // A null time stamp is stored as empty text, matching the empty text placed in the
                // checksum.
                compileStatement.bindString(5, timeStampText);
                compileStatement.bindBlob(6, wrapCredential.getEncryptedData());
                compileStatement.bindString(7, dataVersion);
                compileStatement.bindBlob(8, computeChecksum);
                // executeInsert returns -1 when no row is inserted, and that becomes an
                // LdeUncheckedException.
                long insertedRowId = compileStatement.executeInsert();
                compileStatement.clearBindings();
                if (insertedRowId == -1) {
                    throw new LdeUncheckedException("Unable to insert in the database");
                }
            } else {
                int bindIndex;
                StringBuilder sb2 = new StringBuilder();
                sb2.append(updateQuery);
                // When timeStamp is null this appends timeStampText, which is still empty, so
                // time_stamp is left out of the SET list and keeps its stored value.
                sb2.append(timeStamp != null ? " , time_stamp = ?" : timeStampText);
                sb2.append(" , credential = ?,checksum = ? WHERE  card_id = ? AND credential_id = ? ");
                compileStatement = database.compileStatement(sb2.toString());
                compileStatement.bindLong(1, (long) credentialStatus);
                compileStatement.bindLong(2, (long) atc);
                // The time stamp column is only part of the statement when a time stamp is given
                if (timeStamp != null) {
                    compileStatement.bindString(3, timeStamp);
                    bindIndex = 4;
                } else {
                    // Example: with a time stamp the placeholders are status 1, ATC 2, time stamp
                    // 3, credential 4, checksum 5, card id 6 and credential id 7. Without one, the
                    // credential moves to 3 and the credential id ends at 6.
                    bindIndex = 3;
                }
                compileStatement.bindBlob(bindIndex, wrapCredential.getEncryptedData());
                compileStatement.bindBlob(bindIndex + 1, computeChecksum);
                compileStatement.bindString(bindIndex + 2, cardId);
                compileStatement.bindString(bindIndex + 3, credentialId);
                int updatedRows = compileStatement.executeUpdateDelete();
                compileStatement.clearBindings();
                if (updatedRows == -1) {
                    throw new LdeUncheckedException("Unable to update the database");
                }
            }
        } catch (SQLiteConstraintException e) {
            // A constraint violation from either the insert or the update is rethrown as
            // DuplicateTransactionCredential, carrying the card id and ATC.
            throw new DuplicateTransactionCredential(cardId, atc, "Duplicate Card ID and ATC");
        }
    }

    /**
     * Deletes the row for the card id and credential id through the caller's database handle. A
     * row that does not exist is a silent no-op because of the count check. An
     * LdeUncheckedException is thrown only when a row was counted but the delete removed none.
     */
    public final synchronized void deleteCredential(String cardId, String credentialId, SQLiteDatabase database) {
        if (DatabaseUtils.queryNumEntries(database, "transaction_credentials_list", "card_id = ?  AND credential_id = ? ", new String[]{cardId, credentialId}) != 0) {
            String deleteQuery = "DELETE FROM transaction_credentials_list WHERE card_id = ?  AND credential_id = ? ;";
            SQLiteStatement compileStatement = database.compileStatement(deleteQuery);
            compileStatement.bindString(1, cardId);
            compileStatement.bindString(2, credentialId);
            int deletedRows = compileStatement.executeUpdateDelete();
            compileStatement.clearBindings();
            if (deletedRows == 0) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
    }

    /**
     * Takes plaintext credentials keyed first by card id, then by credential id, encrypts each one
     * and rewrites its credential and checksum. Status, ATC, time stamp and version are taken from
     * the stored row and left unchanged. All updates share one transaction on the writable
     * database, so if anything throws, the endTransaction in the finally block rolls back every
     * row.
     */
    public final void updateEncryptedData(HashMap<String, HashMap<String, byte[]>> hashMap) {
        String updateQuery = "UPDATE transaction_credentials_list SET credential = ?, checksum = ?  WHERE  card_id = ? AND credential_id = ? ";
        SQLiteDatabase writableDatabase = databaseAccess.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            for (String cardId : hashMap.keySet()) {
                for (String credentialId : hashMap.get(cardId).keySet()) {
                    DstDekEncryptedData wrapCredential = encrypt(hashMap.get(cardId).get(credentialId));
                    SQLiteStatement compileStatement = writableDatabase.compileStatement(updateQuery);
                    // The full table check runs before each row is read. A mismatch in any row
                    // triggers reportSecurityIncident before this row is rewritten.
                    checkIntegrity();
                    // If no row exists for the pair, readCredential returns an empty record and
                    // the update below matches no row.
                    TransactionCredentialRecord readCredential = readCredential(databaseAccess.getReadableDatabase().rawQuery("SELECT * FROM transaction_credentials_list WHERE card_id = ? AND credential_id = ? ", new String[]{cardId, credentialId}));
                    String timeStamp = readCredential.timeStamp;
                    String storedCredentialId = readCredential.credentialId;
                    int atc = readCredential.atc;
                    int credentialStatus = readCredential.credentialStatus;
                    String dataVersion = readCredential.credentialDataVersion;
                    byte[] encryptedData = wrapCredential.getEncryptedData();
                    StringBuilder sb = new StringBuilder();
                    sb.append(cardId);
                    // The credential id in the checksum comes from the stored row, which equals
                    // the map key whenever the row was found.
                    sb.append(storedCredentialId);
                    sb.append(String.valueOf(credentialStatus));
                    sb.append(String.valueOf(atc));
                    sb.append(timeStamp);
                    sb.append(dataVersion);
                    sb.append(ByteArray.of(encryptedData).toHexString());
                    byte[] computeChecksum = computeChecksum(sb.toString());
                    compileStatement.bindBlob(1, encryptedData);
                    compileStatement.bindBlob(2, computeChecksum);
                    compileStatement.bindString(3, cardId);
                    compileStatement.bindString(4, credentialId);
                    compileStatement.executeUpdateDelete();
                    compileStatement.clearBindings();
                    compileStatement.close();
                }
            }
            // Reached only when every row was processed without an exception, which lets
            // endTransaction commit.
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Runs the full table integrity check, then returns the decrypted credential for the card id
     * and credential id, or null when no such row exists. saveCredential relies on that null to
     * choose an insert over an update.
     */
    public final byte[] loadCredentialData(String cardId, String credentialId) {
        checkIntegrity();
        String query = "SELECT credential FROM transaction_credentials_list WHERE card_id = ? AND credential_id = ?";
        Cursor rawQuery = databaseAccess.getReadableDatabase().rawQuery(query, new String[]{cardId, credentialId});
        byte[] credentialData = null;
        if (rawQuery.moveToFirst()) {
            DstDekEncryptedData dstDekEncryptedData = new DstDekEncryptedData(rawQuery.getBlob(rawQuery.getColumnIndex("credential")));
            String cardIdLabel = "CardID: ";
            StringBuilder sb = new StringBuilder();
            sb.append(cardIdLabel);
            sb.append(cardId);
            sb.append("Key Id: ");
            sb.append(credentialId);
            sb.append(" SUK protected data:");
            sb.append(ByteArrayUtils.byteArrayToHexString(dstDekEncryptedData.getEncryptedData()));
            McbpLoggerInstance.getInstance();
            // Decryption runs only when a row was found, so an absent row leaves credentialData
            // null.
            credentialData = decrypt(dstDekEncryptedData);
        }
        rawQuery.close();
        return credentialData;
    }

    /**
     * Verifies the checksum of every row and reports an integrity failure as soon as one row does not match.
     */
    public final void checkIntegrity() {
        int result;
        String tableName = "Transaction credential table";
        // With the incident service disabled, no rows are read, the result is CHECK_DISABLED and
        // nothing is reported.
        if (!incidentHandler.isEnabled()) {
            log.infoLog("Transaction Credential Table | Security incident service is disabled");
            result = DatabaseResultCodes.CHECK_DISABLED;
        } else {
            boolean failed = false;
            List loadCredentials = loadCredentials();
            int checkResult = DatabaseResultCodes.INTEGRITY_OK;
            int size = loadCredentials.size();
            // An empty table skips the loop and counts as INTEGRITY_OK.
            if (size > 0) {
                int index = 0;
                while (true) {
                    if (index >= size) {
                        break;
                    }
                    String cardId = ((TransactionCredentialRecord) loadCredentials.get(index)).cardId;
                    String timeStamp = ((TransactionCredentialRecord) loadCredentials.get(index)).timeStamp;
                    String credentialId = ((TransactionCredentialRecord) loadCredentials.get(index)).credentialId;
                    int atc = ((TransactionCredentialRecord) loadCredentials.get(index)).atc;
                    int credentialStatus = ((TransactionCredentialRecord) loadCredentials.get(index)).credentialStatus;
                    String dataVersion = ((TransactionCredentialRecord) loadCredentials.get(index)).credentialDataVersion;
                    byte[] credential = ((TransactionCredentialRecord) loadCredentials.get(index)).credential;
                    // Rebuilds the text in the same field order the write paths use, taking every
                    // value from the stored row, including the still encrypted credential.
                    StringBuilder sb = new StringBuilder();
                    sb.append(cardId);
                    sb.append(credentialId);
                    sb.append(String.valueOf(credentialStatus));
                    sb.append(String.valueOf(atc));
                    sb.append(timeStamp);
                    sb.append(dataVersion);
                    sb.append(ByteArray.of(credential).toHexString());
                    // A true result from hasChecksumMismatch marks a mismatch. The loop stops at the
                    // first one, so reportSecurityIncident runs at most once per call.
                    if (hasChecksumMismatch(tableName, ((TransactionCredentialRecord) loadCredentials.get(index)).checksum, sb.toString().getBytes())) {
                        failed = true;
                        break;
                    }
                    index++;
                }
                checkResult = failed ? DatabaseResultCodes.INTEGRITY_FAILURE : DatabaseResultCodes.INTEGRITY_OK;
            }
            result = checkResult;
        }
        // Only INTEGRITY_FAILURE reports an incident. CHECK_DISABLED and INTEGRITY_OK return
        // without further action.
        if (result == DatabaseResultCodes.INTEGRITY_FAILURE) {
            reportSecurityIncident();
        }
    }
}
