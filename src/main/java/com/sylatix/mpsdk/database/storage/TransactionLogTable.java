/*
 * Keeps encrypted transaction log rows in transaction_logs, each guarded by a checksum over card
 * id, transaction id, log version, time stamp and the hex of the encrypted data, in that order.
 * loadLogs reads the whole table into memory, and rolloverLogs and checkIntegrity both work from
 * that list. rolloverLogs re-encrypts each row from the old key to the new one and writes a MAC
 * made with the rollover MAC key. checkIntegrity rebuilds the same text from the stored rows and
 * reports a security incident on the first mismatch.
 */
package com.sylatix.mpsdk.database.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.database.model.DatabaseAccess;
import com.sylatix.mpsdk.database.model.RolloverKeys;
import com.sylatix.mpsdk.database.model.TransactionLogRecord;
import com.sylatix.mpsdk.database.util.DatabaseResultCodes;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the Transaction Log table.
 */
public final class TransactionLogTable extends TableBase {

    public final int index;

    public TransactionLogTable(DatabaseAccess databaseAccess, int index) {
        super(databaseAccess);
        this.index = index;
    }

    /**
     * Reads every row, including the stored checksum, in the order SQLite returns them, and an
     * empty table gives an empty list. The cursor is closed before returning.
     */
    private List<TransactionLogRecord> loadLogs() {
        String query = "SELECT * FROM transaction_logs";
        Cursor rawQuery = databaseAccess.getReadableDatabase().rawQuery(query, null);
        List<TransactionLogRecord> recordComparison = new ArrayList();
        if (rawQuery.moveToFirst()) {
            while (!rawQuery.isAfterLast()) {
                TransactionLogRecord transactionLogRecord = new TransactionLogRecord();
                String cardId = rawQuery.getString(rawQuery.getColumnIndex("card_id"));
                String transactionLogId = rawQuery.getString(rawQuery.getColumnIndex("transaction_log_id"));
                String transactionId = rawQuery.getString(rawQuery.getColumnIndex("transaction_id"));
                String timeStamp = rawQuery.getString(rawQuery.getColumnIndex("time_stamp"));
                String logVersion = rawQuery.getString(rawQuery.getColumnIndex("log_version"));
                byte[] blob = rawQuery.getBlob(rawQuery.getColumnIndex("transaction_data"));
                byte[] checksumBlob = rawQuery.getBlob(rawQuery.getColumnIndex("checksum"));
                transactionLogRecord.cardId = cardId;
                transactionLogRecord.transactionLogId = transactionLogId;
                transactionLogRecord.transactionId = transactionId;
                transactionLogRecord.timeStamp = timeStamp;
                transactionLogRecord.logVersion = logVersion;
                transactionLogRecord.transactionData = blob;
                transactionLogRecord.checksum = checksumBlob;
                recordComparison.add(transactionLogRecord);
                rawQuery.moveToNext();
            }
        }
        rawQuery.close();
        return recordComparison;
    }

    /**
     * Rewrites each row's transaction data under the new key, and its checksum with the rollover
     * MAC key. This method opens no transaction, so a GeneralSecurityException from rolloverData
     * leaves earlier rows already rewritten.
     */
    public final void rolloverLogs(RolloverKeys rolloverKeys) throws GeneralSecurityException {
        String cardId;
        String logVersion;
        String transactionId;
        String timeStamp;
        String transactionLogId;
        byte[] rolledOverData;
        String updateQuery = "UPDATE transaction_logs SET transaction_data = ?, checksum = ?  WHERE  card_id = ? AND transaction_log_id = ?; ";
        List<TransactionLogRecord> records = loadLogs();
        for (int i = 0; i < records.size(); i++) {
            cardId = records.get(i).cardId;
            logVersion = records.get(i).logVersion;
            transactionId = records.get(i).transactionId;
            timeStamp = records.get(i).timeStamp;
            byte[] transactionData = records.get(i).transactionData;
            transactionLogId = records.get(i).transactionLogId;
            rolledOverData = rolloverKeys.cryptoEngine.rolloverData(rolloverKeys.oldKey, rolloverKeys.newKey, transactionData);
            // The transaction log id is not part of this text, only of the WHERE clause, which
            // keeps the text equal to what checkIntegrity rebuilds.
            StringBuilder sb = new StringBuilder();
            sb.append(cardId);
            sb.append(transactionId);
            sb.append(logVersion);
            sb.append(timeStamp);
            sb.append(ByteArray.of(rolledOverData).toHexString());
            byte[] checksum = databaseCrypto.generateMac(rolloverKeys.macKey, sb.toString().getBytes());
            StringBuilder sb2 = new StringBuilder();
            sb2.append("Rollover transaction logs unprotectedData checksum : ");
            sb2.append(ByteArray.of(checksum).toHexString());
            // One statement is compiled, bound and closed for each row.
            SQLiteStatement compileStatement = databaseAccess.getWritableDatabase().compileStatement(updateQuery);
            compileStatement.bindBlob(1, rolledOverData);
            compileStatement.bindBlob(2, checksum);
            compileStatement.bindString(3, cardId);
            compileStatement.bindString(4, transactionLogId);
            compileStatement.executeUpdateDelete();
            compileStatement.clearBindings();
            compileStatement.close();
        }
    }

    /**
     * Verifies the checksum of every row and reports an integrity failure as soon as one row does not match.
     */
    public final void checkIntegrity() {
        int result;
        String tableName = "Transaction logs table";
        // A disabled incident service skips the scan, so no rows are read and nothing is reported.
        if (!incidentHandler.isEnabled()) {
            log.infoLog("Transaction Logs Table | Security incident service is disabled");
            result = DatabaseResultCodes.CHECK_DISABLED;
        } else {
            boolean failed = false;
            List loadLogs = loadLogs();
            int checkResult = DatabaseResultCodes.INTEGRITY_OK;
            int size = loadLogs.size();
            // An empty table skips the loop and counts as INTEGRITY_OK.
            if (size > 0) {
                int position = 0;
                while (true) {
                    if (position >= size) {
                        break;
                    }
                    String cardId = ((TransactionLogRecord) loadLogs.get(position)).cardId;
                    String logVersion = ((TransactionLogRecord) loadLogs.get(position)).logVersion;
                    String transactionId = ((TransactionLogRecord) loadLogs.get(position)).transactionId;
                    String timeStamp = ((TransactionLogRecord) loadLogs.get(position)).timeStamp;
                    byte[] transactionData = ((TransactionLogRecord) loadLogs.get(position)).transactionData;
                    // Each value comes from the stored row, and the data stays encrypted, as the
                    // rollover path wrote it.
                    StringBuilder sb = new StringBuilder();
                    sb.append(cardId);
                    sb.append(transactionId);
                    sb.append(logVersion);
                    sb.append(timeStamp);
                    sb.append(ByteArray.of(transactionData).toHexString());
                    // A true result from hasChecksumMismatch marks a mismatch, and the first mismatch
                    // stops the scan.
                    if (hasChecksumMismatch(tableName, ((TransactionLogRecord) loadLogs.get(position)).checksum, sb.toString().getBytes())) {
                        failed = true;
                        break;
                    }
                    position++;
                }
                checkResult = failed ? DatabaseResultCodes.INTEGRITY_FAILURE : DatabaseResultCodes.INTEGRITY_OK;
            }
            result = checkResult;
        }
        // Only INTEGRITY_FAILURE leads to reportSecurityIncident.
        if (result == DatabaseResultCodes.INTEGRITY_FAILURE) {
            reportSecurityIncident();
        }
    }
}
