/*
 * Rebuilds card_transaction_list from fixed-layout log blobs. Each old trans_log is sliced into
 * fields, and the card id becomes the upper-case hex of its first 17 bytes. The table is then
 * dropped and recreated with separate hex tx_atc and tx_date columns. Each row is written back
 * with the old time_stamp as integer primary key, an empty transaction_id and a shorter trans_log
 * blob without the ATC, date and cryptogram. No crypto or SQLite transaction is used, and the
 * context and DatabaseCrypto arguments are not read.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;
import com.sylatix.upgrade.model.TransactionLogRecord;
import com.sylatix.upgrade.utils.ByteListUtils;
import com.sylatix.upgrade.utils.HexConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TransactionLogUpgrade implements DatabaseUpgradeStep {

	private final McbpLogger logger;

	public TransactionLogUpgrade() {
		logger = McbpLoggerInstance.getInstance();
	}

	@Override
	public final void upgrade(final SQLiteDatabase database,
			final Context applicationContext, final DatabaseCrypto databaseCrypto) {
		// Update card_transaction_list
		final List<TransactionLogRecord> tlRows = new ArrayList<TransactionLogRecord>();
		// check if Transaction Logs List has data
		final String tlSelect = "SELECT card_id, time_stamp, trans_log FROM card_transaction_list";
		final Cursor tlCursor = database.rawQuery(tlSelect, null);
		if (!tlCursor.moveToFirst()) {
			tlCursor.close();
			database.execSQL("DROP TABLE IF EXISTS card_transaction_list");
			database
					.execSQL("CREATE TABLE card_transaction_list (card_id TEXT NOT NULL, time_stamp INTEGER  PRIMARY KEY NOT NULL, tx_atc TEXT NOT NULL, tx_date TEXT NOT NULL, transaction_id BLOB, trans_log BLOB NOT NULL  ); ");
			return;
		}
		do {
			final String cardId;
			final byte[] pan;

			final byte[] oldLog = tlCursor
					.getBlob(tlCursor
							.getColumnIndex("trans_log"));

			final String strTimestamp = tlCursor
					.getString(tlCursor
							.getColumnIndex("time_stamp"));

			// The old log is a fixed-layout byte record
			pan = Arrays.copyOfRange(oldLog, 0, 17);

			// Seventeen bytes give a 34-character card id; bytes starting 0x12 0x34 give an id
			// starting "1234".
			cardId = HexConverter.toHexString(pan).toUpperCase();

			// Create a TransactionLogRecord
			byte[] unpredictableNumber = Arrays.copyOfRange(oldLog, 17, 21);
			byte[] tx_atc = Arrays.copyOfRange(oldLog, 21, 23);
			byte cryptogramType = oldLog[23];
			byte[] cryptogram = Arrays.copyOfRange(oldLog, 24, 32);
			// Only the exact byte 0x01 counts as true; any other value, such as 0x02, is false.
			boolean wasOnlineTransaction = oldLog[32] == 0x01;
			boolean partiallySynced = oldLog[33] == 0x01;
			byte[] tx_date = Arrays.copyOfRange(oldLog, 34, 37);
			byte[] amount = Arrays.copyOfRange(oldLog, 37, 43);
			byte[] currencyCode = Arrays.copyOfRange(oldLog, 43, 45);

			final TransactionLogRecord record = new TransactionLogRecord(cardId, unpredictableNumber, tx_atc,
					cryptogramType, cryptogram, wasOnlineTransaction, partiallySynced,
					tx_date, amount, currencyCode, strTimestamp);
			tlRows.add(record);

		} while (tlCursor.moveToNext());
		tlCursor.close();

		// Drop the actual Transaction Logs List
		database.execSQL("DROP TABLE IF EXISTS card_transaction_list");
		// Create the new Transaction Logs List
		database
				.execSQL("CREATE TABLE card_transaction_list (card_id TEXT NOT NULL, time_stamp INTEGER  PRIMARY KEY NOT NULL, tx_atc TEXT NOT NULL, tx_date TEXT NOT NULL, transaction_id BLOB, trans_log BLOB NOT NULL  ); ");
		// Insert items into the new table
		for (final TransactionLogRecord tlRow : tlRows) {

			final SQLiteStatement statement = database
					.compileStatement("INSERT INTO card_transaction_list ( card_id , time_stamp , tx_atc , tx_date , transaction_id , trans_log )  VALUES (?,?,?,?,?,?);");

			statement.bindString(1, tlRow.cardId);
			// time_stamp is the INTEGER PRIMARY KEY of the new table, so two old logs with the
			// same timestamp cannot both be inserted.
			statement.bindString(2, tlRow.timestamp);
			statement.bindString(3, HexConverter.toHexString(tlRow.atc).toUpperCase());
			statement.bindString(4, HexConverter.toHexString(tlRow.transactionDate).toUpperCase());
			// transaction_id is written as an empty blob for every migrated row.
			statement.bindBlob(5, new byte[0]);

			final String cardId = tlRow.cardId;
			byte[] pan;
			// The card id is turned back into bytes, with any leading "0x" dropped. A null, empty
			// or bare "0x" id yields an empty pan, so the blob then starts with the unpredictable
			// number.
			if (cardId != null && !cardId.isEmpty() && !cardId.equals("0x")) {
				pan = HexConverter
						.fromHexString(cardId.startsWith("0x") ? cardId.substring(2) : cardId);
			} else {
				pan = new byte[0];
			}

			List<byte[]> dataList = new ArrayList<byte[]>();

			dataList.add(pan);

			// Null fields become zero bytes of their width (4 for the unpredictable number, 6 for
			// amount, 2 for currency), so those fields keep their size in the blob.
			dataList.add(tlRow.unpredictableNumber == null ? new byte[4] : tlRow.unpredictableNumber);

			dataList.add(new byte[] { tlRow.cryptogramType });

			dataList.add(tlRow.onlineTransaction ? new byte[] { 0x01 } : new byte[] { 0x00 });

			dataList.add(tlRow.partiallySynced ? new byte[] { 0x01 } : new byte[] { 0x00 });

			dataList.add(tlRow.amount == null ? new byte[6] : tlRow.amount);

			dataList.add(tlRow.currencyCode == null ? new byte[2] : tlRow.currencyCode);

			// With the 17-byte pan and the field widths read above, the new blob is 17+4+1+1+1+6+2
			// = 32 bytes.
			final byte[] securedData = ByteListUtils.concatenate(dataList);

			statement.bindBlob(6, securedData);

			final long result = statement.executeInsert();
			statement.clearBindings();
			statement.close();
			if (result == -1) {
				throw new LdeUncheckedException(
						"Unable to update the database");
			}
		}

	}

}
