/*
 * Migrates a legacy SQLite schema in a single upgrade call. Most tables are read fully into row
 * objects, and their encrypted blobs are decrypted with the legacy key through UpgradeCrypto and
 * then re-encrypted. The old table is then dropped, and a renamed table is created and filled;
 * mobile_keys is instead updated in place. Each migrated row gets a checksum: a DatabaseCrypto MAC
 * over its fields joined with the hex of its new encrypted data. upgrade stores the database,
 * crypto and helper in fields so the private per-table methods can share them.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.upgrade.model.rows.CardProfileRow;
import com.sylatix.upgrade.model.rows.CredentialRow;
import com.sylatix.upgrade.model.rows.MobileKeyRow;
import com.sylatix.upgrade.model.rows.TransactionLogRow;
import com.sylatix.upgrade.model.rows.WalletDataRow;
import com.sylatix.upgrade.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

public final class LegacyDatabaseUpgrade implements DatabaseUpgradeStep {

	private final LogUtils log;

	/**
	 * Set together with databaseCrypto and cryptoHelper at the start of each upgrade call. The
	 * private table methods read these fields, so they work only after upgrade has assigned them.
	 */
	private SQLiteDatabase database;
	private DatabaseCrypto databaseCrypto;
	/**
	 * Only used to build the UpgradeCrypto instance in upgrade.
	 */
	private final DatabaseUpgradeHelper upgradeHelper;
	private UpgradeCrypto cryptoHelper;

	/**
	 * Constructor.
	 *
	 * @param upgradeHelper the upgrade helper
	 */
	public LegacyDatabaseUpgrade(final DatabaseUpgradeHelper upgradeHelper) {
		log = LogUtils.getInstance("DATABASE UPGRADE");
		this.upgradeHelper = upgradeHelper;
	}

	/**
	 * This method upgrades the mobile key table.
	 *
	 * @throws GeneralSecurityException
	 */
	private void upgradeMobileKeys() throws GeneralSecurityException {
		// The checksum column is added first because the update below writes it. The two deleted
		// key types are removed before reading, so they are neither re-encrypted nor given a
		// checksum.
		database.execSQL("ALTER TABLE mobile_keys ADD COLUMN checksum BLOB;");
		database.execSQL("DELETE FROM mobile_keys WHERE mobile_key_type = 'keySetId'");
		database.execSQL("DELETE FROM mobile_keys WHERE mobile_key_type = 'confidentiality_key'");

		// check if Mobile Keys has data
		final String select = "SELECT * FROM mobile_keys";
		// An empty table returns here after the schema change, leaving the new checksum column
		// with no rows to fill.
		final Cursor cursor = database.rawQuery(select, null);
		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}
		// Rows are collected in memory, and the cursor is closed before any UPDATE runs, so no row
		// is changed while the query over the same table is still open.
		final List<MobileKeyRow> items = new ArrayList<MobileKeyRow>();
		try {
		do {
			MobileKeyRow mobileKeyRow = new MobileKeyRow();

			String keysetId = cursor.getString(cursor.getColumnIndex("mobile_keyset_id"));
			String keyType = cursor.getString(cursor.getColumnIndex("mobile_key_type"));
			byte[] mobileKeyValue = cursor
					.getBlob(cursor.getColumnIndex("mobile_key_value"));

			new StringBuilder("mobileKeyValue encrypted old: ").append(ByteArray.of(mobileKeyValue).toHexString());

			// The stored value is decrypted with the legacy key and re-encrypted by encryptData.
			// Only the new encrypted bytes are kept for the row.
			byte[] mobileKeyValuePlainwithoutMAC = cryptoHelper.decryptLegacyData(new DstDekEncryptedData(mobileKeyValue));
			new StringBuilder("mobileKeyValue plain without MAC old: ").append(ByteArray.of(mobileKeyValuePlainwithoutMAC).toHexString());

			// Encrypt with DSTDEK
			DstDekEncryptedData dstDekMobileKeyValue = cryptoHelper.encryptData(mobileKeyValuePlainwithoutMAC);

			// Assign Object Values
			mobileKeyRow.keysetId = keysetId;
			mobileKeyRow.value = dstDekMobileKeyValue.getEncryptedData();
			mobileKeyRow.keyType = keyType;

			items.add(mobileKeyRow);

		} while (cursor.moveToNext());
		} finally {
			cursor.close();
		}
		// Update Mobile Keys
		for (final MobileKeyRow item : items) {
			// A statement is compiled for each row, and its bindings are cleared after it runs.
			final SQLiteStatement statement = database
					.compileStatement("UPDATE mobile_keys SET mobile_key_value = ?, checksum = ? WHERE mobile_key_type = ? AND mobile_keyset_id = ?  ;");

			// Checksum input is key set id, upper-cased key type, then hex of the new value. For
			// example, keysetId "7", keyType "mk" and value bytes 0x01 0x02 give "7MK0102".
			final String checksumInputTemp = item.keysetId
					+ item.keyType.toUpperCase()
					+ ByteArray.of(item.value).toHexString();
			final byte[] checksum = computeMac(checksumInputTemp);
			new StringBuilder("Upgrade MobileKeys | Checksum : ").append(ByteArray.of(checksum).toHexString());

			// The WHERE clause matches on key type and key set id, the same pair that feeds the
			// checksum, so each pair is expected to name one row.
			statement.bindBlob(1, item.value);
			statement.bindBlob(2, checksum);
			statement.bindString(3, item.keyType);
			statement.bindString(4, item.keysetId);
			// executeUpdateDelete returns the count of changed rows, and only -1 is treated as
			// failure here.
			final long result = statement.executeUpdateDelete();
			statement.clearBindings();

			if (result == -1) {
				throw new LdeUncheckedException(
						"Unable to update the database");
			}
		}
	}


	/**
	 * Computes the MAC over the bytes of the given string.
	 *
	 * @param checksumInputTemp the checksum input
	 * @return the MAC
	 * @throws GeneralSecurityException
	 */
	private byte[] computeMac(final String checksumInputTemp)
			throws GeneralSecurityException {
		try {
			// getBytes uses the platform default charset, UTF-8 on Android, so the MAC covers the
			// UTF-8 bytes of the joined string. A crypto failure is rethrown as a new
			// GeneralSecurityException wrapping the original.
			return databaseCrypto.generateMac(checksumInputTemp.getBytes());
		} catch (GeneralSecurityException e) {
			throw new GeneralSecurityException(e);
		}
	}

	/**
	 * This method upgrades the Card Profiles table.
	 *
	 * @throws GeneralSecurityException
	 */
	private void upgradeCardProfiles() throws GeneralSecurityException {
		List<CardProfileRow> rows = new ArrayList<CardProfileRow>();
		// check if Card Profiles has data
		final String select = "SELECT * FROM card_profiles_list";
		// The method reads the old card_profiles_list and writes the renamed card_profiles_lists.
		// The old table is replaced on both the empty and the filled path.
		final Cursor cursor = database.rawQuery(select, null);
		// With no rows, the old table is still replaced by an empty card_profiles_lists, which
		// upgradeTransactionCredentials later queries.
		if (!cursor.moveToFirst()) {
			cursor.close();
			log.infoLog("Update card profile table while empty");
			database.execSQL("DROP TABLE IF EXISTS card_profiles_list");
			database
					.execSQL("CREATE TABLE card_profiles_lists (card_id TEXT PRIMARY KEY NOT NULL, card_state INTEGER NOT NULL, profile_data BLOB NOT NULL, profile_data_version TEXT NOT NULL, checksum BLOB); ");
			return;
		}
		try {
		do {
			CardProfileRow cardProfileRow = new CardProfileRow();

			// Get Values
			String cardId = cursor.getString(cursor
					.getColumnIndex("card_id"));
			// card_state is read as an integer and kept as its decimal string, so 3 becomes "3".
			// It is parsed back with Long.parseLong when bound, and the same string goes into the
			// checksum.
			String cardState = String.valueOf(cursor.getLong(cursor
					.getColumnIndex("card_state")));
			String profileVersion = cursor.getString(cursor
					.getColumnIndex("profile_version"));
			// The old card_data column holds the encrypted profile. The new table stores the
			// re-encrypted bytes as profile_data, and profile_version becomes
			// profile_data_version.
			byte[] profileData = cursor
					.getBlob(cursor
							.getColumnIndex("card_data"));

			// Decrypt with Old DSTDEK
			byte[] cardProfilePlainwithoutMAC = cryptoHelper.decryptLegacyData(new DstDekEncryptedData(profileData));
			new StringBuilder("CardProfile without MAC old: ").append(ByteArray.of(cardProfilePlainwithoutMAC).toHexString());

			// Encrypt with New DSTDEK
			DstDekEncryptedData cardProfileSecureData = cryptoHelper
					.encryptData(cardProfilePlainwithoutMAC);

			cardProfileRow.cardId = cardId;
			cardProfileRow.profileData = cardProfileSecureData.getEncryptedData();
			cardProfileRow.cardState = cardState;
			cardProfileRow.profileDataVersion = profileVersion;

			rows.add(cardProfileRow);
		} while (cursor.moveToNext());
		} finally {
			cursor.close();
		}
		// The old table is dropped only after every row has been decrypted and re-encrypted, so a
		// crypto failure in the loop leaves it untouched.
		log.infoLog("Update card profile table");
		// Drop the actual Card Profiles
		database.execSQL("DROP TABLE IF EXISTS card_profiles_list");
		// Create a the new Card Profiles
		database.execSQL("CREATE TABLE card_profiles_lists (card_id TEXT PRIMARY KEY NOT NULL, card_state INTEGER NOT NULL, profile_data BLOB NOT NULL, profile_data_version TEXT NOT NULL, checksum BLOB); ");
		// Insert items into the new Card Profiles
		for (final CardProfileRow enrollment : rows) {
			final SQLiteStatement statement = database
					.compileStatement("INSERT INTO card_profiles_lists ( card_id , profile_data , card_state , profile_data_version , checksum )  VALUES (?,?,?,?,?);");

			// Checksum input order is card id, data version, state, then data hex. cardId "C1",
			// version "2", state "3" and data byte 0x05 give "C12305".
			final String checksumInputTemp = enrollment.cardId
					+ enrollment.profileDataVersion
					+ enrollment.cardState
					+ ByteArray.of(enrollment.profileData)
									.toHexString();
			final byte[] checksum = computeMac(checksumInputTemp);

			new StringBuilder("Upgrade CardProfile | Checksum : ").append(ByteArray.of(checksum).toHexString());

			statement.bindString(1, enrollment.cardId);
			statement.bindBlob(2, enrollment.profileData);
			statement.bindLong(3, Long.parseLong(enrollment.cardState));
			statement.bindString(4, enrollment.profileDataVersion);
			statement.bindBlob(5, checksum);

			// executeInsert returns the new row id, or -1 on failure, which is turned into an
			// LdeUncheckedException.
			final long result = statement.executeInsert();
			statement.clearBindings();
			if (result == -1) {
				throw new LdeUncheckedException(
						"Unable to update the database");
			}
		}
	}

	/**
	 * This method upgrades the Transaction Credentials table.
	 *
	 * @throws GeneralSecurityException
	 */
	private void upgradeTransactionCredentials() throws GeneralSecurityException {
		List<CredentialRow> tcRows = new ArrayList<CredentialRow>();
		// check if Transaction Credentials List has data
		String tcSelect = "SELECT * FROM suk_list";
		// Old suk_list columns map to the new table as follows: suk becomes credential, suk_id
		// becomes credential_id and suk_status becomes credential_status.
		Cursor tcCursor = database.rawQuery(tcSelect, null);
		// An empty suk_list is still replaced by an empty transaction_credentials_list, so the new
		// table always exists after this method.
		if (!tcCursor.moveToFirst()) {
			tcCursor.close();
			log.infoLog("Update transaction credentials table while empty");
			database.execSQL("DROP TABLE IF EXISTS suk_list");
			database
					.execSQL("CREATE TABLE transaction_credentials_list (card_id TEXT NOT NULL, credential_id TEXT NOT NULL, credential_status INTEGER NOT NULL, atc INTEGER, time_stamp TEXT NOT NULL, credential BLOB NOT NULL, credential_data_version TEXT, checksum BLOB, PRIMARY KEY (card_id,atc)); ");
			return;
		}
		try {
		do {
			CredentialRow tcRow = new CredentialRow();
			// Get Values
			String cardId = tcCursor.getString(tcCursor
					.getColumnIndex("card_id"));
			// atc and status are read as long and narrowed to int. The new primary key is
			// (card_id, atc), so each card's credentials need distinct atc values for all inserts
			// to succeed.
			int atc = (int) tcCursor.getLong(tcCursor.getColumnIndex("atc"));
			byte[] credential = tcCursor.getBlob(tcCursor
					.getColumnIndex("suk"));
			// Decrypt with Old DSTDEK
			byte[] credentialPlainWithoutMAC = cryptoHelper.decryptLegacyData(new DstDekEncryptedData(credential));

			new StringBuilder("Transaction credentials without MAC old : ").append(ByteArray.of(credentialPlainWithoutMAC).toHexString());

			// Encrypt with New DSTDEK
			DstDekEncryptedData tcSecureData = cryptoHelper
					.encryptData(credentialPlainWithoutMAC);
			String timestamp = tcCursor.getString(tcCursor
					.getColumnIndex("time_stamp"));
			String credentialId = tcCursor.getString(tcCursor
					.getColumnIndex("suk_id"));
			int status = (int) tcCursor.getLong(tcCursor
					.getColumnIndex("suk_status"));
			// Assign Object Values
			tcRow.cardId = cardId;
			tcRow.atc = atc;
			tcRow.credential = tcSecureData.getEncryptedData();
			tcRow.timestamp = timestamp;
			tcRow.credentialId = credentialId;
			tcRow.status = status;

			tcRows.add(tcRow);
		} while (tcCursor.moveToNext());
		} finally {
			tcCursor.close();
		}
		log.infoLog("Update transaction credentials table");
		// Drop the actual Transaction Credentials List
		database.execSQL("DROP TABLE IF EXISTS suk_list");
		// Create the new TransactionCredentialsList
		database.execSQL("CREATE TABLE transaction_credentials_list (card_id TEXT NOT NULL, credential_id TEXT NOT NULL, credential_status INTEGER NOT NULL, atc INTEGER, time_stamp TEXT NOT NULL, credential BLOB NOT NULL, credential_data_version TEXT, checksum BLOB, PRIMARY KEY (card_id,atc)); ");
		// Insert items into the new table
		for (final CredentialRow credentialRow : tcRows) {
			// Each credential looks up its card's profile_data_version in card_profiles_lists,
			// which upgradeCardProfiles has already filled. With no matching card, the version
			// stays null.
			String[] whereArgs = {credentialRow.cardId};
			final String cardProfileSelect = "SELECT profile_data_version FROM card_profiles_lists WHERE card_id = ?";
			final Cursor cardProfileCursor = database.rawQuery(
					cardProfileSelect, whereArgs);
			String profileVersion = null;
			if (cardProfileCursor.moveToFirst()) {
				profileVersion = cardProfileCursor
						.getString(cardProfileCursor
								.getColumnIndex("profile_data_version"));
			}
			cardProfileCursor.close();

			// String concatenation writes a null version as the text "null". cardId "C1",
			// credentialId "S9", status 1, atc 5, timestamp "T" and no profile give "C1S915Tnull"
			// followed by the credential hex.
			final String checksumInputTemp = credentialRow.cardId
					+ credentialRow.credentialId
					+ credentialRow.status
					+ credentialRow.atc
					+ credentialRow.timestamp
					+ profileVersion
					+ ByteArray.of(credentialRow.credential)
									.toHexString();
			final byte[] checksum = computeMac(checksumInputTemp);

			new StringBuilder("Upgrade TransactionCredential | Checksum : ").append(ByteArray.of(checksum).toHexString());

			final SQLiteStatement statement = database
					.compileStatement("INSERT INTO transaction_credentials_list ( card_id , credential_id , credential_status , atc , time_stamp , credential , credential_data_version , checksum )  VALUES (?,?,?,?,?,?,?,?);");

			statement.bindString(1, credentialRow.cardId);
			statement.bindString(2, credentialRow.credentialId);
			statement.bindLong(3, credentialRow.status);
			statement.bindLong(4, credentialRow.atc);
			statement.bindString(5, credentialRow.timestamp);
			statement.bindBlob(6, credentialRow.credential);
			// credential_data_version is nullable in the new schema, so a card without a profile
			// gets SQL NULL in the column, while its checksum input still holds "null".
			if (profileVersion == null) {
				statement.bindNull(7);
			} else {
				statement.bindString(7, profileVersion);
			}
			statement.bindBlob(8, checksum);

			final long result = statement.executeInsert();
			statement.clearBindings();
			if (result == -1) {
				throw new LdeUncheckedException(
						"Unable to update the database");
			}
		}
	}

	/**
	 * This method upgrades the Transaction Logs table.
	 *
	 * @throws GeneralSecurityException
	 */
	private void upgradeTransactionLogs() throws GeneralSecurityException {
		List<TransactionLogRow> tlRows = new ArrayList<TransactionLogRow>();
		// check if Transaction Logs List has data
		final String tlSelect = "SELECT * FROM card_transaction_list";
		final Cursor tlCursor = database.rawQuery(tlSelect, null);
		// An empty old table is replaced by an empty transaction_logs, with no log line written.
		if (!tlCursor.moveToFirst()) {
			tlCursor.close();
			database.execSQL("DROP TABLE IF EXISTS card_transaction_list");
			database
					.execSQL("CREATE TABLE transaction_logs (transaction_log_id INTEGER PRIMARY KEY AUTOINCREMENT, time_stamp INTEGER NOT NULL, transaction_id TEXT, card_id TEXT NOT NULL, log_version TEXT NOT NULL, checksum BLOB, transaction_data BLOB NOT NULL );");
			return;
		}
		try {
		do {
			TransactionLogRow tlRow = new TransactionLogRow();
			// Get Values
			String cardId = tlCursor.getString(tlCursor
					.getColumnIndex("card_id"));
			String transLogId = tlCursor.getString(tlCursor
					.getColumnIndex("trans_log_id"));
			String transactionId = tlCursor.getString(tlCursor
					.getColumnIndex("transaction_id"));
			// time_stamp stays the old string and is later bound into the INTEGER time_stamp
			// column, where SQLite's integer affinity stores numeric text as an integer.
			String timestamp = tlCursor.getString(tlCursor
					.getColumnIndex("time_stamp"));
			byte[] transactionData = tlCursor.getBlob(tlCursor
					.getColumnIndex("transaction_data"));
			// Decrypt with Old DSTDEK
			byte[] transactionDataPlainWithoutMAC = cryptoHelper.decryptLegacyData(new DstDekEncryptedData(transactionData));

			new StringBuilder("Transaction Logs without MAC old : ").append(ByteArray.of(transactionDataPlainWithoutMAC).toHexString());

			// Encrypt with New DSTDEK
			final DstDekEncryptedData tlSecureData = cryptoHelper
					.encryptData(transactionDataPlainWithoutMAC);

			tlRow.cardId = cardId;
			tlRow.transLogId = transLogId;
			tlRow.transactionId = transactionId;
			tlRow.timestamp = timestamp;
			tlRow.transactionData = tlSecureData.getEncryptedData();

			tlRows.add(tlRow);

		} while (tlCursor.moveToNext());
		} finally {
			tlCursor.close();
		}
		// Drop the actual Transaction Logs List
		database.execSQL("DROP TABLE IF EXISTS card_transaction_list");
		// Create the new Transaction Logs table
		database
				.execSQL("CREATE TABLE transaction_logs (transaction_log_id INTEGER PRIMARY KEY AUTOINCREMENT, time_stamp INTEGER NOT NULL, transaction_id TEXT, card_id TEXT NOT NULL, log_version TEXT NOT NULL, checksum BLOB, transaction_data BLOB NOT NULL );");
		// Insert items into the new table
		for (final TransactionLogRow tlRow : tlRows) {
			// transaction_log_id is not in the column list, so AUTOINCREMENT assigns a fresh id
			// for each inserted row.
			final SQLiteStatement statement = database
					.compileStatement("INSERT INTO transaction_logs ( card_id , transaction_id , transaction_data , time_stamp , log_version , checksum )  VALUES (?,?,?,?,?,?);");
			// Every migrated log gets log_version "1.0", which also enters the checksum input.
			// cardId "C1", transactionId "X" and timestamp "100" give "C1X1.0100" followed by the
			// data hex.
			String logVersion = "1.0";
			final String alteredTimestamp = tlRow.timestamp;
			final String checksumInputTemp = tlRow.cardId + tlRow.transactionId + logVersion
					+ alteredTimestamp
					+ ByteArray.of(tlRow.transactionData)
									.toHexString();
			final byte[] checksum = computeMac(checksumInputTemp);

			new StringBuilder("Upgrade TransactionLogs | Checksum : ").append(ByteArray.of(checksum).toHexString());

			statement.bindString(1, tlRow.cardId);
			// bindString throws IllegalArgumentException on null, so each old row needs a non-null
			// card_id and transaction_id for this insert to run.
			statement.bindString(2, tlRow.transactionId);
			statement.bindBlob(3, tlRow.transactionData);
			statement.bindString(4, alteredTimestamp);
			statement.bindString(5, logVersion);
			statement.bindBlob(6, checksum);

			final long result = statement.executeInsert();
			statement.clearBindings();
			if (result == -1) {
				throw new LdeUncheckedException(
						"Unable to update the database");
			}
		}
	}

	/**
	 * Order matters. The wallet data is read from card_profiles_list before upgradeCardProfiles
	 * drops that table. Credentials need card_profiles_lists, which upgradeCardProfiles creates. A
	 * GeneralSecurityException stops the remaining steps and is rethrown as an
	 * LdeUncheckedException. LdeUncheckedException is not caught and propagates to the caller.
	 */
	@Override
	public final void upgrade(final SQLiteDatabase database,
							  final Context applicationContext,
							  final DatabaseCrypto databaseCrypto) {
		// UpgradeCrypto is built anew on each call from the context, helper and DatabaseCrypto.
		// The fields are set before any table work because the private methods read them.
		this.cryptoHelper = new UpgradeCrypto(applicationContext, upgradeHelper, databaseCrypto);
		this.database = database;
		this.databaseCrypto = databaseCrypto;
		try {

			// Update Environment Container Table
			final String environmentSelect = "SELECT * FROM environment_container";
			final Cursor environmentCursor = database.rawQuery(
					environmentSelect, null);
			// With no rows, the old table is replaced by an empty environment_data_container and
			// nothing is inserted.
			if (!environmentCursor.moveToFirst()) {
				environmentCursor.close();
				log.infoLog("Update environment table while empty");
				database.execSQL("DROP TABLE IF EXISTS environment_container");
				database.execSQL("CREATE TABLE environment_data_container (remote_url BLOB, checksum BLOB); ");
			}else{
				DstDekEncryptedData environmentSecureData = null;
				// only the last row is kept
				try {
				do {
					String remoteUrl = environmentCursor.getString(environmentCursor
							.getColumnIndex("remote_url"));
					// remote_url must be non-null, since getBytes is called on it directly.
					environmentSecureData = cryptoHelper
							.encryptData(remoteUrl.getBytes());
				} while (environmentCursor.moveToNext());
				} finally {
					environmentCursor.close();
				}
				log.infoLog("Update environment container table");
				// Drop the actual Remote URLs list
				database.execSQL("DROP TABLE IF EXISTS environment_container");
				// Create the new Remote URLs table
				database.execSQL("CREATE TABLE environment_data_container (remote_url BLOB, checksum BLOB); ");
				// Insert a new Remote URLs item
				final SQLiteStatement environmentStatement = database
						.compileStatement("INSERT INTO environment_data_container ( remote_url , checksum )  VALUES (?,?);");

				// The environment checksum input is only the hex of the encrypted URL, with no
				// other field.
				final String environmentChecksumInputTemp = ByteArray.of(environmentSecureData.getEncryptedData()).toHexString();
				final byte[] environmentDataChecksum = computeMac(environmentChecksumInputTemp);

				environmentStatement.bindBlob(1, environmentSecureData.getEncryptedData());
				environmentStatement.bindBlob(2, environmentDataChecksum);

				final long environmentResult = environmentStatement.executeInsert();
				environmentStatement.clearBindings();
				if (environmentResult == -1) {
					throw new LdeUncheckedException(
							"Unable to update the database");
				}
			}

			// Create the Wallet Data Container Table from the card profiles
			final String cardProfilesSelect = "SELECT * FROM card_profiles_list";
			// This block creates wallet_data_container and leaves card_profiles_list in place for
			// upgradeCardProfiles, which still reads and drops it.
			final Cursor cardProfileCursor = database.rawQuery(
					cardProfilesSelect, null);
			// With no card profiles, the wallet table is created empty.
			if (!cardProfileCursor.moveToFirst()) {
				cardProfileCursor.close();
				database
						.execSQL("CREATE TABLE wallet_data_container (card_id TEXT PRIMARY KEY NOT NULL, wallet_data_version TEXT NOT NULL, wallet_data BLOB NOT NULL, checksum BLOB); ");
			}else{
				List<WalletDataRow> walletDataRows = new ArrayList<WalletDataRow>();

				try {
				do {
					WalletDataRow dataRow = new WalletDataRow();
					// Get Values
					String cardId = cardProfileCursor
							.getString(cardProfileCursor
									.getColumnIndex("card_id"));
					// wallet_data is plain in the old table and is only encrypted, with no legacy
					// decrypt.
					byte[] walletData = cardProfileCursor
							.getBlob(cardProfileCursor
									.getColumnIndex("wallet_data"));
					// Encrypt with New DSTDEK
					DstDekEncryptedData walletDataSecureData = cryptoHelper
							.encryptData(walletData);
					dataRow.cardId = cardId;
					dataRow.walletData = walletDataSecureData.getEncryptedData();
					walletDataRows.add(dataRow);
				} while (cardProfileCursor.moveToNext());
				} finally {
					cardProfileCursor.close();
				}

				// Create the new Wallet Data Container Table
				database
						.execSQL("CREATE TABLE wallet_data_container (card_id TEXT PRIMARY KEY NOT NULL, wallet_data_version TEXT NOT NULL, wallet_data BLOB NOT NULL, checksum BLOB); ");

				// Insert items into the Wallet Data Container
				for (WalletDataRow walletDataRow : walletDataRows) {
					final SQLiteStatement statement = database
							.compileStatement("INSERT INTO wallet_data_container ( wallet_data , wallet_data_version , checksum , card_id )  VALUES (?,?,?,?);");
					// Every wallet row gets version "1.0". cardId "C1" and encrypted byte 0x07
					// give checksum input "C11.007".
					String walletDataVersion = "1.0";
					final String checksumInputTemp = walletDataRow.cardId + walletDataVersion
							+ ByteArray.of(walletDataRow.walletData).toHexString();
					final byte[] checksum = computeMac(checksumInputTemp);

					new StringBuilder("Upgrade WalletData | Checksum : ").append(ByteArray.of(checksum).toHexString());

					statement.bindBlob(1, walletDataRow.walletData);
					statement.bindString(2, walletDataVersion);
					statement.bindBlob(3, checksum);
					statement.bindString(4, walletDataRow.cardId);

					final long result = statement.executeInsert();
					statement.clearBindings();
					if (result == -1) {
						throw new LdeUncheckedException(
								"Unable to update the database");
					}
				}
			}

			// upgradeMobileKeys only touches mobile_keys, so its place in this sequence does not
			// depend on the tables the other steps create.
			upgradeMobileKeys();
			upgradeCardProfiles();
			upgradeTransactionCredentials();
			upgradeTransactionLogs();

		} catch (GeneralSecurityException e1) {
			e1.printStackTrace();
			throw new LdeUncheckedException(
					"Unable to update the database");
		}

	}
}
