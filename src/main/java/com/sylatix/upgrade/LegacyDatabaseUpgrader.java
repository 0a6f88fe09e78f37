/*
 * Converts a legacy wallet database in place to a newer table layout, re-encrypting the stored
 * data as it goes. The upgrade entry point first builds a map from old card ids to token
 * references and reads the credential status table. It then rebuilds, in order, the single-use key
 * table, the transaction log, the card profiles, the environment container and the mobile keys.
 * Old blobs are decrypted with a key derived from the Android ID and re-encrypted through the
 * shared UpgradeCrypto instance, while the helper supplies serialization and remote-KEK
 * encryption. Decryption and input errors caught in the steps are rethrown as
 * LdeUncheckedException.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.card.profile.sdk.DigitizedCardJson;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus.Status;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.utils.TimeUtils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;
import com.sylatix.upgrade.card.ContactlessCard;
import com.sylatix.upgrade.card.DigitizedCardAdapter;
import com.sylatix.upgrade.model.CardPosition;
import com.sylatix.upgrade.model.SukRecord;
import com.sylatix.upgrade.model.TokenReferencePayload;
import com.sylatix.upgrade.model.TransactionLogEntry;
import com.sylatix.upgrade.model.TransactionLogRow;
import com.sylatix.upgrade.profile.legacy.CardProfileEncoder;
import com.sylatix.upgrade.utils.HexUtils2;
import com.sylatix.upgrade.utils.bytes.ByteArray;
import com.sylatix.upgrade.utils.serialization.ObjectSerializer;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The fields below are filled by upgrade and read by the private steps, so those steps depend on
 * upgrade having set the cipher and the mapping first.
 */
public final class LegacyDatabaseUpgrader implements DatabaseUpgradeStep {
  private final McbpLogger logger = McbpLoggerInstance.getInstance();
  private final DatabaseUpgradeHelper upgradeHelper;
  /**
   * Created at the start of each upgrade call. Every Android-ID key derivation and every storage
   * encryption in the private steps goes through it.
   */
  private UpgradeCrypto cipher;
  /**
   * Overwritten for each card profile processed, so it holds the version of the card currently
   * being written.
   */
  private ProfileVersion profileVersion;
  private DatabaseCrypto databaseCrypto;
  /**
   * Maps each legacy card_id to its new token reference. It is filled once in upgrade and read by
   * every later step, and steps that find it empty skip reading their old rows.
   */
  private HashMap<String, String> tokenReferenceByCardId;

  public LegacyDatabaseUpgrader(DatabaseUpgradeHelper databaseUtils) {
    this.upgradeHelper = databaseUtils;
    this.tokenReferenceByCardId = new HashMap<>();
  }

  /**
   * Inserts one row into the rebuilt suk_list, encrypting the serialized key blob for storage
   * before binding it. It returns the rowid from executeInsert, which is -1 when the insert fails;
   * callers turn -1 into an exception. The statement is compiled and closed on each call.
   */
  private long insertSingleUseKey(SQLiteDatabase db, int sukAtc, String sukTokenUniqueRef, byte[] sukBlob, String internalTokenId, int sukStatus, String sukTimeStamp) {
    SQLiteStatement compiledStatement = db.compileStatement("INSERT INTO suk_list ( card_id , suk_id , suk_status , atc , time_stamp , suk ) " + " VALUES (?,?,?,?,?,?);");
    compiledStatement.bindString(1, internalTokenId);
    compiledStatement.bindString(2, sukTokenUniqueRef);
    compiledStatement.bindLong(3, (long) sukStatus);
    compiledStatement.bindLong(4, (long) sukAtc);
    compiledStatement.bindString(5, sukTimeStamp);

    DstDekEncryptedData encryptedSukBlob = this.cipher.encryptForStorage(sukBlob);
    compiledStatement.bindBlob(6, encryptedSukBlob.getEncryptedData());

    long rowid = compiledStatement.executeInsert();
    compiledStatement.clearBindings();
    compiledStatement.close();
    return rowid;
  }

  /**
   * Reads every legacy transaction row into memory, then drops and recreates card_transaction_list
   * with the new schema, and re-inserts each row in serialized, encrypted form. The rows must be
   * buffered first because the drop destroys the source table. With an empty mapping nothing is
   * read and the table is simply recreated empty.
   */
  private void rewriteTransactionLog(SQLiteDatabase db) {
    List<TransactionLogRow> rows = new ArrayList<>();
    if (!tokenReferenceByCardId.isEmpty()) {
      Cursor result = db.rawQuery("SELECT card_id, time_stamp, tx_atc, tx_date, transaction_id, trans_log FROM card_transaction_list;", null);
      // With no rows there is nothing to convert, so the table is recreated in the new schema and
      // the method returns early.
      if (!result.moveToFirst()) {
        result.close();

        db.execSQL("DROP TABLE IF EXISTS card_transaction_list;");
        db.execSQL("CREATE TABLE card_transaction_list (trans_log_id INTEGER PRIMARY KEY AUTOINCREMENT, time_stamp INTEGER NOT NULL, transaction_id TEXT NOT NULL, card_id TEXT NOT NULL, transaction_data BLOB NOT NULL );");

        return;
      } else {
        do {
          String card_id = result.getString(result.getColumnIndex("card_id"));
          String timeStamp = result.getString(result.getColumnIndex("time_stamp"));
          String txTxAtc = result.getString(result.getColumnIndex("tx_atc"));
          String tx_date = result.getString(result.getColumnIndex("tx_date"));
          byte[] transaction_id = result.getBlob(result.getColumnIndex("transaction_id"));
          byte[] trans_log = result.getBlob(result.getColumnIndex("trans_log"));
          rows.add(new TransactionLogRow(card_id, timeStamp, txTxAtc, tx_date, transaction_id, trans_log));
        } while (result.moveToNext());

        result.close();
      }
    }

    db.execSQL("DROP TABLE IF EXISTS card_transaction_list;");
    db.execSQL("CREATE TABLE card_transaction_list (trans_log_id INTEGER PRIMARY KEY AUTOINCREMENT, time_stamp INTEGER NOT NULL, transaction_id TEXT NOT NULL, card_id TEXT NOT NULL, transaction_data BLOB NOT NULL );");

    if (!rows.isEmpty()) {
      for (TransactionLogRow row : rows) {
        // Rows for cards missing from the mapping are not carried over at all; bindString below
        // would not accept a null id.
        if (this.tokenReferenceByCardId.get(row.cardId) == null) {
          continue;
        }
        byte[] rawTransactionLog = row.transactionLog;
        // The legacy log blob is expected to hold at least 33 bytes: bytes 0–16 form the
        // identifier, 17–20 the date and time, 21 the transaction type, 22 and 23 the contactless
        // and remote payment flags, 24–29 six further bytes, and 30–32 the merchant country. A
        // flag counts as true only when its byte is exactly 1.
        byte[] atrrqUNID = Arrays.copyOfRange(rawTransactionLog, 0, 17);
        byte[] dateTimeUTC = Arrays.copyOfRange(rawTransactionLog, 17, 21);
        byte transactionType = rawTransactionLog[21];
        byte byContactless = rawTransactionLog[22];
        byte byRemotePayment = rawTransactionLog[23];
        byte[] byPAR = Arrays.copyOfRange(rawTransactionLog, 24, 30);
        byte[] merchantCountry = Arrays.copyOfRange(rawTransactionLog, 30, 33);
        // The identifier is stored as the upper-case hex form of the first 17 bytes, which is 34
        // characters.
        TransactionLogEntry entry = new TransactionLogEntry(HexUtils2.toHexString(atrrqUNID).toUpperCase(), dateTimeUTC, byPAR, merchantCountry, transactionType, byContactless == 1, byRemotePayment == 1);
        // The legacy time_stamp text serves as the transaction log id passed to the serializer and
        // also as the new row's time_stamp.
        long transactionLogId = Long.parseLong(row.timeStamp);
        String hexATC = ByteArray.of(entry.atc).toHexString();
        // Takes hex characters 1 to 3 of the ATC and parses them as decimal. For example, ATC
        // bytes 00 12 give "0012", then "012", then 12.
        int hexAtc = Integer.parseInt(hexATC.substring(1, 1 + 3));
        // The four date bytes are written out as hex digits and read back as a decimal number, so
        // bytes 23 01 15 10 become 23011510.
        long transactionLogTimeStamp = Long.parseLong(HexUtils2.toHexString(entry.dateTimeUtc).toUpperCase());
        byte[] serailizedTransactionLog = this.upgradeHelper.serializeTransactionLog(this.tokenReferenceByCardId.get(row.cardId), entry.identifier, transactionLogId, transactionLogTimeStamp, hexAtc, entry.merchantCountry, row.transactionId);
        DstDekEncryptedData encryptedTransactionLog = this.cipher.encryptForStorage(serailizedTransactionLog);
        SQLiteStatement compiledStatement = db.compileStatement("INSERT INTO card_transaction_list ( card_id , transaction_id , transaction_data , time_stamp ) " + " VALUES (?,?,?,?);");
        // Rows whose card_id has no entry in the mapping were skipped above.
        compiledStatement.bindString(1, this.tokenReferenceByCardId.get(row.cardId));
        // The transaction id is stored as upper-case hex text rather than as the legacy blob.
        compiledStatement.bindString(2, HexUtils2.toHexString(row.transactionId).toUpperCase());
        compiledStatement.bindBlob(3, encryptedTransactionLog.getEncryptedData());
        compiledStatement.bindString(4, row.timeStamp);
        long rowid = compiledStatement.executeInsert();
        compiledStatement.clearBindings();
        if (rowid == -1L) {
          throw new LdeUncheckedException("Unable to update the database");
        }
      }

    }
  }

  /**
   * Expects a cursor already positioned on its first row, and closes it both on success and on
   * failure. For each row it decrypts the legacy card_data and rebuilds the profile through
   * DigitizedCardAdapter and DigitizedCardJson. It then encrypts the result for storage and writes
   * it together with wallet data and the profile version.
   */
  private void updateCardProfiles(SQLiteDatabase db, Cursor records) {
    do {
      try {
        String cardId = records.getString(records.getColumnIndex("card_id"));
        // This is null when the card has no entry in the mapping.
        String newCardId = this.tokenReferenceByCardId.get(cardId);

        byte[] encryptedBytes = records.getBlob(records.getColumnIndex("card_data"));
        byte[] decryptedBytes = UpgradeCrypto.decrypt(encryptedBytes, this.cipher.deriveKeyFromAndroidId());
        CardProfileEncoder cardProfileEncoder = CardProfileEncoder.fromBytes(decryptedBytes);
        DatabaseUpgradeCrypto upgradeCrypto = this.upgradeHelper.getDatabaseUpgradeCrypto();
        DigitizedCard adapter = new DigitizedCardAdapter(cardProfileEncoder, upgradeCrypto);
        this.profileVersion = adapter.getVersion();
        byte[] digitizedCardWrapperContent = (new DigitizedCardJson()).getContent(adapter);
        DstDekEncryptedData encryptedCardProfile = this.cipher.encryptForStorage(digitizedCardWrapperContent);
        ByteArray mac = ByteArray.of(encryptedCardProfile.getEncryptedData());
        new StringBuilder("encryptedCardProfile with Mac Hex: ").append(mac.toHexString());
        // The wallet data records the row's position in the cursor, 0 for the first card,
        // serialized as a TokenReferencePayload.
        CardPosition cardPosition = new CardPosition(records.getPosition());
        new ObjectSerializer<>(TokenReferencePayload.class);
        String walletData = ObjectSerializer.serialize(new TokenReferencePayload(cardPosition.position));
        new StringBuilder("Storing Card Profile Version: ").append(this.profileVersion.toString());
        // The card_id is renamed before the second update because that update's WHERE clause
        // matches on the new id. Reversing the two statements would update no rows.
        db.execSQL("UPDATE card_profiles_list SET card_id = ? WHERE card_id = ?;", new Object[]{newCardId, cardId});
        SQLiteStatement compiledStatement = db.compileStatement("UPDATE card_profiles_list SET card_data = ? , wallet_data = ? "
                + " , profile_version = ? WHERE " + " card_id = ? ;");
        compiledStatement.bindBlob(1, encryptedCardProfile.getEncryptedData());
        compiledStatement.bindBlob(2, walletData.getBytes());
        compiledStatement.bindString(3, this.profileVersion.toString());
        compiledStatement.bindString(4, newCardId);
        compiledStatement.executeUpdateDelete();
        compiledStatement.clearBindings();
        compiledStatement.close();
      } catch (GeneralSecurityException | InvalidInput e) {
        e.printStackTrace();
        records.close();
        throw new LdeUncheckedException("Unable to update the database");
      }

    } while (records.moveToNext());

    records.close();
  }

  /**
   * Buffers every legacy key row with its four session key blobs decrypted. It then recreates
   * suk_list with a primary key on card and ATC and writes each key back, re-serialized under its
   * new token reference, with status UNUSED_ACTIVE and the current time. With an empty mapping
   * nothing is read and the table is recreated empty.
   */
  private void rewriteSingleUseKeys(SQLiteDatabase db, List<CredentialStatusRecord> credentialStatusRecords) {
    List<SukRecord> sukRecords = new LinkedList<>();
    Cursor sukRefRecord;
    if (!this.tokenReferenceByCardId.isEmpty()) {
      sukRefRecord = db.rawQuery("SELECT suk_id, suk_info, suk_cl_umd, suk_cl_md, suk_rp_umd, suk_rp_md, idn, atc, hash, card_id FROM suk_list;", null);
      // With no key rows the method returns right after recreating the table, so the credential
      // status placeholders are not written either.
      if (!sukRefRecord.moveToFirst()) {
        sukRefRecord.close();

        db.execSQL("DROP TABLE IF EXISTS suk_list;");
        db.execSQL("CREATE TABLE suk_list (card_id TEXT NOT NULL, suk_id TEXT NOT NULL, suk_status INTEGER NOT NULL, atc INTEGER, time_stamp TEXT NOT NULL, suk BLOB NOT NULL, PRIMARY KEY (card_id,atc)); ");

        return;
      } else {
        do {
          try {
            // All four session key blobs are decrypted with the key derived from the Android ID. A
            // failure on any of them aborts the upgrade.
            SukRecord sukRecord = new SukRecord(sukRefRecord.getString(sukRefRecord.getColumnIndex("suk_id")), sukRefRecord.getBlob(sukRefRecord.getColumnIndex("suk_info")), UpgradeCrypto.decrypt(sukRefRecord.getBlob(sukRefRecord.getColumnIndex("suk_cl_umd")), this.cipher.deriveKeyFromAndroidId()), UpgradeCrypto.decrypt(sukRefRecord.getBlob(sukRefRecord.getColumnIndex("suk_cl_md")), this.cipher.deriveKeyFromAndroidId()), UpgradeCrypto.decrypt(sukRefRecord.getBlob(sukRefRecord.getColumnIndex("suk_rp_umd")), this.cipher.deriveKeyFromAndroidId()), UpgradeCrypto.decrypt(sukRefRecord.getBlob(sukRefRecord.getColumnIndex("suk_rp_md")), this.cipher.deriveKeyFromAndroidId()), sukRefRecord.getBlob(sukRefRecord.getColumnIndex("idn")), sukRefRecord.getBlob(sukRefRecord.getColumnIndex("atc")), sukRefRecord.getBlob(sukRefRecord.getColumnIndex("hash")), sukRefRecord.getString(sukRefRecord.getColumnIndex("card_id")));
            sukRecords.add(sukRecord);
          } catch (GeneralSecurityException | InvalidInput e) {
            e.printStackTrace();
            sukRefRecord.close();
            throw new LdeUncheckedException("Unable to update the database");
          }

        } while (sukRefRecord.moveToNext());

        sukRefRecord.close();
      }
    }


    // The old table can be dropped here because all of its source rows are already held in
    // sukRecords.
    db.execSQL("DROP TABLE IF EXISTS suk_list;");
    db.execSQL("CREATE TABLE suk_list (card_id TEXT NOT NULL, suk_id TEXT NOT NULL, suk_status INTEGER NOT NULL, atc INTEGER, time_stamp TEXT NOT NULL, suk BLOB NOT NULL, PRIMARY KEY (card_id,atc)); ");

    try {
      // The placeholder rows below are also written only when at least one legacy key row was
      // read.
      if (!sukRecords.isEmpty()) {
        List<SingleUseKey> singleUseKeys = ContactlessCard.toSingleUseKeys(sukRecords, this.upgradeHelper.getDatabaseUpgradeCrypto());

        String atcLengthHex;

        for (SingleUseKey credential : singleUseKeys) {
          int sukAtc = credential.getAtc();
          atcLengthHex = Integer.toHexString(sukAtc);
          // Left-pads the ATC's hex form to four digits. For example, ATC 26 gives "1a" and then
          // "001a", so the reference becomes the token reference plus "001a" plus "000000". The
          // padding needs an ATC of at most 0xFFFF.
          String atcCounterHex = "0000".substring(atcLengthHex.length()) + atcLengthHex;
          String sukTokenUniqueRef = this.tokenReferenceByCardId.get(credential.getId()) + atcCounterHex + "000000";
          byte[] sukBlob = this.upgradeHelper.serializeTransactionCredential(sukTokenUniqueRef, credential.getInfo(), credential.getSukContactlessUmd(), credential.getSukRemotePaymentUmd(), credential.getSessionKeyContactlessMd(), credential.getSessionKeyRemotePaymentMd(), credential.getSessionKeyContactlessUmd(), credential.getSessionKeyRemotePaymentUmd(), credential.getIdn(), sukAtc, credential.getHash());
          int sukStatus = Status.UNUSED_ACTIVE.getValue();
          String sukTimeStamp = TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));
          long rowid = this.insertSingleUseKey(db, sukAtc, sukTokenUniqueRef, sukBlob, this.tokenReferenceByCardId.get(credential.getId()), sukStatus, sukTimeStamp);
          if (rowid == -1L) {
            throw new LdeUncheckedException("Unable to update the database");
          }
        }

        // Credentials that are no longer active are stored as placeholders keeping their status
        for (CredentialStatusRecord record : credentialStatusRecords) {
          if (record.getStatusValue() == Status.UNUSED_ACTIVE.getValue()) {
            continue;
          }

          int sukAtc = record.atc;
          atcLengthHex = Integer.toHexString(sukAtc);
          String atcCounterHex = "0000".substring(atcLengthHex.length()) + atcLengthHex;
          String sukTokenUniqueRef = record.tokenUniqueReference + atcCounterHex + "000000";
          // Every key field is a single zero byte. Only the reference, the ATC, the status and the
          // time stamp carry information.
          byte[] sukBlob = this.upgradeHelper.serializeTransactionCredential(sukTokenUniqueRef, new byte[]{0}, new byte[]{0}, new byte[]{0}, new byte[]{0}, new byte[]{0}, new byte[]{0}, new byte[]{0}, new byte[]{0}, sukAtc, new byte[]{0});
          // The record's token reference is used directly as card_id, without going through the
          // mapping.
          long rowid = this.insertSingleUseKey(db, sukAtc, sukTokenUniqueRef, sukBlob, record.tokenUniqueReference, record.getStatusValue(), record.timeStamp);
          if (rowid == -1L) {
            throw new LdeUncheckedException("Unable to update the database");
          }
        }
      }
    } catch (GeneralSecurityException e) {
      throw new LdeUncheckedException("Unable to update the database");
    }
  }

  /**
   * For each mobile key row, decrypts the value with the Android-ID key, encrypts it under the
   * remote KEK and wraps that for storage. It then rewrites the row with a canonical upper-case
   * key type, leaving rows of any other type unchanged. When at least one row exists, the table is
   * afterwards rebuilt to add a primary key; an empty table is left as it is.
   */
  private void upgradeMobileKeys(SQLiteDatabase db) {
    Cursor keyRecords = db.rawQuery("SELECT mobile_key_type, mobile_key_value FROM mobile_keys", null);
    if (!keyRecords.moveToFirst()) {
      keyRecords.close();
    } else {
      do {
        String keyType = keyRecords.getString(keyRecords.getColumnIndex("mobile_key_type"));
        byte[] keyValue = keyRecords.getBlob(keyRecords.getColumnIndex("mobile_key_value"));
        new StringBuilder("Encrypted Key value from older DB : ").append(ByteArray.of(keyValue));

        DatabaseUpgradeCrypto databaseUpgradeCrypto;

        try {
          byte[] decryptDBKeysKeyValue = UpgradeCrypto.decrypt(keyValue, this.cipher.deriveKeyFromAndroidId());
          new StringBuilder("Plain Key value from older DB : ").append(ByteArray.of(decryptDBKeysKeyValue));
          databaseUpgradeCrypto = this.upgradeHelper.getDatabaseUpgradeCrypto();
          RMKekEncryptedData encryptedRemoteKekData = databaseUpgradeCrypto.encryptDataUsingRemoteKekKey(decryptDBKeysKeyValue);
          new StringBuilder("Mobile Key with RM Kek Encrypted: ").append(ByteArray.of(encryptedRemoteKekData.getEncryptedData()));

          DstDekEncryptedData updateKeysValues = this.cipher.encryptForStorage(encryptedRemoteKekData.getEncryptedData());
          new StringBuilder("Mobile Key with database mac encrypt: ").append(ByteArray.of(updateKeysValues.getEncryptedData()));

          keyValue = updateKeysValues.getEncryptedData();

          // The WHERE clause binds the original keyType, so the update still finds the legacy row
          // while mobile_key_type itself is being renamed.
          SQLiteStatement compiledStatement = db.compileStatement("UPDATE mobile_keys SET mobile_key_type = ? , mobile_key_value = ? " + " WHERE " + " mobile_key_type = ? ;");
          new StringBuilder("keyValue updateKeysValues: ").append(ByteArray.of(keyValue).toHexString());
          new StringBuilder("keyValue length: ").append(keyValue.length);
          // Matching trims and ignores case, so transport_key, mac_key and dataencryption_key map
          // to TRANSPORT_KEY, MAC_KEY and DEK_KEY. The raw stored text is still what the WHERE
          // clause compares.
          if (keyType.trim().equalsIgnoreCase("transport_key")) {
            compiledStatement.bindString(1, "TRANSPORT_KEY");
            compiledStatement.bindBlob(2, keyValue);
            compiledStatement.bindString(3, keyType);
            compiledStatement.executeUpdateDelete();
          } else if (keyType.trim().equalsIgnoreCase("mac_key")) {
            compiledStatement.bindString(1, "MAC_KEY");
            compiledStatement.bindBlob(2, keyValue);
            compiledStatement.bindString(3, keyType);
            compiledStatement.executeUpdateDelete();
          } else if (keyType.trim().equalsIgnoreCase("dataencryption_key")) {
            compiledStatement.bindString(1, "DEK_KEY");
            compiledStatement.bindBlob(2, keyValue);
            compiledStatement.bindString(3, keyType);
            compiledStatement.executeUpdateDelete();
          } else {
            compiledStatement.close();
            // Inside a do-while, continue jumps to the moveToNext condition, so the loop still
            // advances past the unknown row.
            continue;
          }

          compiledStatement.clearBindings();
          compiledStatement.close();
        } catch (GeneralSecurityException | InvalidInput e) {
          e.printStackTrace();
          keyRecords.close();
          throw new LdeUncheckedException("Unable to update the database");
        }

      } while (keyRecords.moveToNext());

      keyRecords.close();
      // Copies the rows to a temporary table, recreates mobile_keys with a primary key on keyset
      // id and key type, then copies them back. A duplicate pair would make the copy-back insert
      // fail.
      db.execSQL("BEGIN TRANSACTION;");
      db.execSQL("CREATE TEMPORARY TABLE mobile_keys_backup(mobile_keyset_id, mobile_key_type, mobile_key_value);");
      db.execSQL("INSERT INTO mobile_keys_backup SELECT mobile_keyset_id, mobile_key_type, mobile_key_value FROM mobile_keys;");
      db.execSQL("DROP TABLE mobile_keys;");
      db.execSQL("CREATE TABLE mobile_keys (mobile_keyset_id TEXT, mobile_key_type TEXT NOT NULL, mobile_key_value BLOB NOT NULL, PRIMARY KEY (mobile_keyset_id,mobile_key_type)); ");
      db.execSQL("INSERT INTO mobile_keys SELECT mobile_keyset_id, mobile_key_type, mobile_key_value FROM mobile_keys_backup;");
      db.execSQL("DROP TABLE mobile_keys_backup;");
      db.execSQL("COMMIT;");
    }
  }

  /**
   * Runs the whole conversion, and the order of steps matters. The mapping feeds every later step,
   * and the status records must be read before their table is dropped because the key rewrite
   * consumes them. The card_profiles_list columns must exist before profiles are updated.
   */
  @Override
  public final void upgrade(SQLiteDatabase db, Context appContext, DatabaseCrypto databaseCrypto) {
    this.cipher = new UpgradeCrypto(appContext, this.upgradeHelper, databaseCrypto);
    this.databaseCrypto = databaseCrypto;
    // This mapping from old card id to new token reference must be built first, because every
    // later step looks ids up in it. When the legacy table has no rows, it is not dropped.
    Cursor walletTokenRef = db.rawQuery("SELECT token_unique_reference, card_id FROM token_unique_reference_list;", null);
    if (walletTokenRef.moveToFirst()) {
      do {
        String cardId = walletTokenRef.getString(walletTokenRef.getColumnIndex("card_id"));
        String tokenUniqueRef = walletTokenRef.getString(walletTokenRef.getColumnIndex("token_unique_reference"));
        String newWalletRef;
        // A card whose token reference equals its own card id gets a fresh random UUID; otherwise
        // the existing reference is kept. For example, card "abc" with reference "abc" is mapped
        // to a new UUID.
        if (cardId.equals(tokenUniqueRef)) {
          newWalletRef = UUID.randomUUID().toString();
        } else {
          newWalletRef = tokenUniqueRef;
        }

        this.tokenReferenceByCardId.put(cardId, newWalletRef);
      } while (walletTokenRef.moveToNext());

      walletTokenRef.close();
      db.execSQL("DROP TABLE IF EXISTS token_unique_reference_list;");
    } else {
      walletTokenRef.close();
    }

    // Columns are looked up by name, so SELECT * works as long as these four columns exist.
    Cursor credentialStatusRecords = db.rawQuery("SELECT * from table_transaction_credential_status", null);
    List<CredentialStatusRecord> statusRecordList = new LinkedList<>();
    if (credentialStatusRecords.moveToFirst()) {
      do {
        String tokenUniqueRef = credentialStatusRecords.getString(credentialStatusRecords.getColumnIndex("token_unique_reference"));
        String statusValue = credentialStatusRecords.getString(credentialStatusRecords.getColumnIndex("transaction_credential_status"));
        String timestamp = credentialStatusRecords.getString(credentialStatusRecords.getColumnIndex("time_stamp"));
        int atcValue = credentialStatusRecords.getInt(credentialStatusRecords.getColumnIndex("atc"));
        statusRecordList.add(new CredentialStatusRecord(tokenUniqueRef, atcValue, statusValue, timestamp));
      } while (credentialStatusRecords.moveToNext());
    }

    credentialStatusRecords.close();
    // Once this drop runs, the status data survives only in statusRecordList.
    db.execSQL("DROP TABLE IF EXISTS table_transaction_credential_status;");

    this.rewriteSingleUseKeys(db, statusRecordList);
    this.rewriteTransactionLog(db);
    // SQLite rejects adding a column that already exists, so a second run of this upgrade on the
    // same database would throw here.
    db.execSQL("ALTER TABLE card_profiles_list ADD COLUMN wallet_data BLOB NULL;");
    db.execSQL("ALTER TABLE card_profiles_list ADD COLUMN profile_version TEXT NULL;");
    // Profiles are rewritten only when at least one card was mapped.
    if (!this.tokenReferenceByCardId.isEmpty()) {
      Cursor walletRef = db.rawQuery("SELECT card_id , card_data FROM card_profiles_list", null);
      if (!walletRef.moveToFirst()) {
        walletRef.close();
      } else {
        this.updateCardProfiles(db, walletRef);
      }
    }

    // Rebuilds environment_container to insert a cms_provider_id column after cms_mpa_id. Existing
    // rows get null for the new column, and all other columns keep their values and order through
    // the temporary copy.
    db.execSQL("BEGIN TRANSACTION;");
    db.execSQL("CREATE TEMPORARY TABLE environment_container_backup(cms_mpa_id, remote_url, mpa_fgp, alcd, mno, latitude, longitude, wsp_name, wallet_pin_state);");
    db.execSQL("INSERT INTO environment_container_backup SELECT cms_mpa_id, remote_url, mpa_fgp, alcd, mno, latitude, longitude, wsp_name, wallet_pin_state FROM environment_container;");
    db.execSQL("DROP TABLE environment_container;");
    db.execSQL("CREATE TABLE environment_container (cms_mpa_id TEXT, cms_provider_id TEXT, remote_url TEXT, mpa_fgp BLOB, alcd TEXT, mno TEXT , latitude DOUBLE , longitude DOUBLE , wsp_name TEXT , wallet_pin_state INTEGER); ");
    db.execSQL("INSERT INTO environment_container SELECT cms_mpa_id, null, remote_url, mpa_fgp, alcd, mno, latitude, longitude, wsp_name, wallet_pin_state FROM environment_container_backup;");
    db.execSQL("DROP TABLE environment_container_backup;");
    db.execSQL("COMMIT;");
    this.upgradeMobileKeys(db);
  }

  /**
   * Holds one row of the dropped credential status table so the key rewrite can recreate
   * placeholders. The status stays as text until getStatusValue converts it.
   */
  private final class CredentialStatusRecord {
    private String status;
    String timeStamp;
    int atc;
    String tokenUniqueReference;

    public CredentialStatusRecord(String tokenUniqueReference, int atc, String status, String timeStamp) {
      this.tokenUniqueReference = tokenUniqueReference;
      this.atc = atc;
      this.status = status;
      this.timeStamp = timeStamp;
    }

    /**
     * Maps the status text to an index, the index to a Status, and returns that Status's numeric
     * value. Text not listed, including the same words in different case, ends at UNKNOWN. For
     * example, "USED_FOR_DSRP" gives index 3, then Status.USED_FOR_DSRP.
     */
    public final int getStatusValue() {
      int statusIndex;
      switch (this.status) {
        case "USED_FOR_CONTACTLESS":
          statusIndex = 2;
          break;
        case "UNUSED_ACTIVE":
          statusIndex = 4;
          break;
        case "USED_FOR_DSRP":
          statusIndex = 3;
          break;
        case "UNKNOWN":
          statusIndex = 0;
          break;
        case "UNUSED_DISCARDED":
          statusIndex = 1;
          break;
        default:
          statusIndex = -1;
          break;
      }

      Status statusType;
      switch (statusIndex) {
        case 0:
          statusType = Status.UNKNOWN;
          break;
        case 1:
          statusType = Status.UNUSED_DISCARDED;
          break;
        case 2:
          statusType = Status.USED_FOR_CONTACTLESS;
          break;
        case 3:
          statusType = Status.USED_FOR_DSRP;
          break;
        case 4:
          statusType = Status.UNUSED_ACTIVE;
          break;
        default:
          statusType = Status.UNKNOWN;
      }

      return statusType.getValue();
    }
  }
}
