/*
 * Keeps card profiles, transaction credentials, mobile keys, wallet data, a remote management URL
 * and transaction logs in six SQLite tables, with each stored value encrypted by its table helper
 * and each row carrying a checksum column. The builder-style with/using methods record the crypto
 * engine, incident service, log cap and upgrade helper. initialize then passes the first three
 * into one shared DatabaseAccess and builds all six table helpers from it, so those setters must
 * run before initialize. Reads mostly run the table's integrity check before querying, and writes
 * that store values rebuild the row checksum from the same fields the checks use. The data-access
 * methods are synchronized on this instance, and every card-profile write invalidates the profile
 * cache that getAllCardIds reads.
 */
package com.sylatix.mpsdk.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyDataRollover;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.database.TransactionCredentialInfo;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;
import com.sylatix.mpsdk.database.model.CardProfileRow;
import com.sylatix.mpsdk.database.model.DatabaseAccess;
import com.sylatix.mpsdk.database.model.EnvironmentDataRow;
import com.sylatix.mpsdk.database.model.MobileKeyRow;
import com.sylatix.mpsdk.database.model.RolloverKeys;
import com.sylatix.mpsdk.database.model.TransactionCredentialRecord;
import com.sylatix.mpsdk.database.model.TransactionLogRecord;
import com.sylatix.mpsdk.database.model.WalletDataRecord;
import com.sylatix.mpsdk.database.util.DatabaseResultCodes;
import com.sylatix.mpsdk.database.storage.CardProfileTable;
import com.sylatix.mpsdk.database.storage.DatabaseHolder;
import com.sylatix.mpsdk.database.storage.EnvironmentDataTable;
import com.sylatix.mpsdk.database.storage.MobileKeyTable;
import com.sylatix.mpsdk.database.storage.TransactionCredentialTable;
import com.sylatix.mpsdk.database.storage.TransactionLogTable;
import com.sylatix.mpsdk.database.storage.WalletDataResult;
import com.sylatix.mpsdk.database.storage.WalletDataTable;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves both as the public McbpDataBase and as the CardDataAccess that initialize stores in the
 * shared DatabaseHolder. Anything that reaches card data through the holder therefore ends up in
 * this instance's synchronized methods.
 */
public final class McbpDataBaseImpl implements McbpDataBase, CardDataAccess {

    private final LogUtils log = LogUtils.getInstance("DATABASE");

    private Context context;
    /**
     * Read only by initialize, which copies it into DatabaseAccess. Setting it afterwards has no
     * effect on table helpers that were already built.
     */
    private DatabaseCrypto databaseCrypto;
    /**
     * Optional and may stay null. Like the crypto engine, it is only copied into DatabaseAccess
     * when initialize runs.
     */
    private SecurityIncidentService securityIncidentService;
    /**
     * Stays 0 unless withMaxTransactionLogsCount is called. initialize passes it to the
     * TransactionLogTable constructor, and saveTransactionLogForCardId then compares each card's
     * log count against that table's index field.
     */
    private int maxTransactionLogsCount;
    /**
     * Checked at upgrade time rather than at initialize, so it may be set at any point before the
     * database is opened. When it is null, upgradeDatabase returns at once.
     */
    private DatabaseUpgradeHelper upgradeHelper;

    /**
     * The six table helpers stay null until initialize runs. Any data method called before that
     * throws a NullPointerException when it dereferences one of them.
     */
    private CardProfileTable cardProfileTable;
    private TransactionCredentialTable transactionCredentialTable;
    private MobileKeyTable mobileKeyTable;
    private WalletDataTable walletDataTable;
    private TransactionLogTable transactionLogTable;
    private EnvironmentDataTable environmentDataTable;

    @Override
    public synchronized void createTables(final SQLiteDatabase sqLiteDatabase) {
        // Each table has a checksum BLOB column that the integrity checks recompute and compare.
        // wallet_data_container and card_profiles_lists are keyed by card_id alone, so each card
        // holds at most one wallet row and one profile row. environment_data_container has no key,
        // which is why saveRemoteManagementUrl treats it as a single-row table.
        sqLiteDatabase.execSQL("CREATE TABLE wallet_data_container (card_id TEXT PRIMARY KEY NOT NULL, wallet_data_version TEXT NOT NULL, wallet_data BLOB NOT NULL, checksum BLOB); ");
        sqLiteDatabase.execSQL("CREATE TABLE environment_data_container (remote_url BLOB, checksum BLOB); ");
        sqLiteDatabase.execSQL("CREATE TABLE card_profiles_lists (card_id TEXT PRIMARY KEY NOT NULL, card_state INTEGER NOT NULL, profile_data BLOB NOT NULL, profile_data_version TEXT NOT NULL, checksum BLOB); ");
        // The composite key (card_id, atc) makes each ATC unique within a card.
        // updateTransactionCredentialStatusForCardId addresses rows by that pair, while the
        // getters look rows up by credential_id.
        sqLiteDatabase.execSQL("CREATE TABLE transaction_credentials_list (card_id TEXT NOT NULL, credential_id TEXT NOT NULL, credential_status INTEGER NOT NULL, atc INTEGER, time_stamp TEXT NOT NULL, credential BLOB NOT NULL, credential_data_version TEXT, checksum BLOB, PRIMARY KEY (card_id,atc)); ");

        // transaction_log_id comes from AUTOINCREMENT and is what callers get from
        // getTransactionLogIdsForCardId. time_stamp is declared INTEGER and drives both the
        // newest-first listing and the choice of which log to overwrite when a card's log limit is
        // reached.
        sqLiteDatabase.execSQL("CREATE TABLE transaction_logs (transaction_log_id INTEGER PRIMARY KEY AUTOINCREMENT, time_stamp INTEGER NOT NULL, transaction_id TEXT, card_id TEXT NOT NULL, log_version TEXT NOT NULL, checksum BLOB, transaction_data BLOB NOT NULL );");
        // The key (mobile_keyset_id, mobile_key_type) allows one value per key type within a set.
        // saveEncryptedMobileKey picks INSERT or UPDATE by looking up exactly this pair.
        sqLiteDatabase.execSQL("CREATE TABLE mobile_keys (mobile_keyset_id TEXT, mobile_key_type TEXT NOT NULL, mobile_key_value BLOB NOT NULL, checksum BLOB, PRIMARY KEY (mobile_keyset_id,mobile_key_type)); ");
    }

    @Override
    public void upgradeDatabase(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Without an upgrade helper, an old schema is left as it is. The upgrade steps for one
        // are left out of this build (README).
        if (upgradeHelper == null) {
            return;
        }
        new StringBuilder("No upgrade needed from ").append(oldVersion).append(" version to ").append(newVersion);
    }

    @Override
    public synchronized List<String> getAllCardIds() {
        // The cache must be filled before the integrity check and the loop, because both work on
        // cardProfileTable.cache rather than on a fresh query.
        cardProfileTable.ensureCacheLoaded();
        cardProfileTable.checkIntegrity();
        List<String> cardIds = new ArrayList<>();
        // Ids come back in cache order. With no stored profiles the result is an empty list, not
        // null.
        for (CardProfileRow cardProfile : cardProfileTable.cache.cardProfiles) {
            cardIds.add(cardProfile.cardId);
        }
        return cardIds;
    }

    @Override
    public synchronized byte[] getCardProfileByCardId(String cardId) {
        // A missing card yields null here, before any decryption is attempted.
        CardProfileRow cardProfile = cardProfileTable.getCardProfile(cardId);
        if (cardProfile == null) {
            return null;
        }
        // The stored blob is wrapped as DstDekEncryptedData and decrypted by the table helper, so
        // the caller receives plaintext profile bytes.
        return cardProfileTable.decrypt(new DstDekEncryptedData(cardProfile.profileData));
    }

    @Override
    public synchronized String getCardProfileVersionByCardId(String cardId) {
        // Returns the version string exactly as saved by saveCardProfile or updateCardProfile. No
        // decryption is involved, and an unknown card yields null.
        CardProfileRow cardProfile = cardProfileTable.getCardProfile(cardId);
        if (cardProfile == null) {
            return null;
        }
        return cardProfile.profileDataVersion;
    }

    @Override
    public synchronized int getCardStateByCardId(String cardId) {
        // What comes back for an unknown card id is decided by CardProfileTable.getCardState, not
        // by this class.
        return cardProfileTable.getCardState(cardId);
    }

    @Override
    public synchronized RMKekEncryptedData getEncryptedMobileKey(String mobileKeyId, String mobileKeyType) {
        // The table helper does the lookup, so integrity handling and the not-found result are
        // whatever loadMobileKey implements. saveEncryptedMobileKey relies on that result being
        // null for a missing pair.
        return mobileKeyTable.loadMobileKey(mobileKeyId, mobileKeyType);
    }

    @Override
    public synchronized String getFirstTransactionCredentialIdForCardIdWithStatus(String cardId, int status) {
        // The integrity check runs before every credential query in this class, so a tampered
        // table is reported before any id is handed out.
        transactionCredentialTable.checkIntegrity();
        Cursor cursor = transactionCredentialTable.openHelper.getReadableDatabase()
                .rawQuery("SELECT credential_id FROM transaction_credentials_list WHERE card_id = ? AND credential_status = ?",
                        new String[]{cardId, String.valueOf(status)});
        // The query has no ORDER BY, so when several credentials share the status, which one is
        // first depends on SQLite's row order. No match yields null.
        String credentialId = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("credential_id")) : null;
        cursor.close();
        return credentialId;
    }

    @Override
    public synchronized String getMobileKeySetId() {
        mobileKeyTable.checkIntegrity();
        // Only the first row's set id is read. If rows from several key sets are present, the
        // result depends on SQLite's row order; an empty table yields null.
        Cursor cursor = mobileKeyTable.openHelper.getReadableDatabase().rawQuery("SELECT mobile_keyset_id FROM mobile_keys", null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        String mobileKeySetId = cursor.getString(cursor.getColumnIndex("mobile_keyset_id"));
        cursor.close();
        return mobileKeySetId;
    }

    @Override
    public synchronized List<String> getMobileKeyTypesInKeySet(String mobileKeySetId) {
        mobileKeyTable.checkIntegrity();
        List<String> mobileKeyTypes = new ArrayList<>();
        Cursor cursor = mobileKeyTable.openHelper.getReadableDatabase()
                .rawQuery("SELECT mobile_key_type FROM mobile_keys WHERE mobile_keyset_id = ?", new String[]{mobileKeySetId});
        if (!cursor.moveToFirst()) {
            cursor.close();
            return mobileKeyTypes;
        }
        do {
            mobileKeyTypes.add(cursor.getString(cursor.getColumnIndex("mobile_key_type")));
        } while (cursor.moveToNext());
        cursor.close();
        return mobileKeyTypes;
    }

    @Override
    public synchronized String getRemoteManagementUrl() {
        int integrityResult;
        // When the incident service is disabled, the per-row checksum comparison is skipped
        // entirely and the URL is still read and returned below.
        if (!environmentDataTable.incidentHandler.isEnabled()) {
            environmentDataTable.log.infoLog("Environment Table | Security incident service is disabled");
            integrityResult = DatabaseResultCodes.CHECK_DISABLED;
        } else {
            List<EnvironmentDataRow> environmentRows = environmentDataTable.getEnvironmentRows();
            int size = environmentRows.size();
            // An empty table counts as NO_INCIDENT, so a fresh install with no URL reports
            // nothing.
            if (size > 0) {
                boolean checksumMismatch = false;
                for (int index = 0; index < size; index++) {
                    byte[] remoteUrl = environmentRows.get(index).remoteUrl;
                    // The checksum input is the hex text of the stored, already encrypted URL
                    // bytes. That is the same text saveRemoteManagementUrl passes to
                    // computeChecksum, which keeps the two sides in step. The loop stops at the
                    // first row that fails.
                    checksumMismatch = environmentDataTable.hasChecksumMismatch("Environment data table",
                            environmentRows.get(index).checksum, ByteArray.of(remoteUrl).toHexString().getBytes());
                    if (checksumMismatch) {
                        break;
                    }
                }
                if (checksumMismatch) {
                    integrityResult = DatabaseResultCodes.INCIDENT_DETECTED;
                } else {
                    integrityResult = DatabaseResultCodes.NO_INCIDENT;
                }
            } else {
                integrityResult = DatabaseResultCodes.NO_INCIDENT;
            }
        }
        // Only INCIDENT_DETECTED triggers a report. After reporting, the method goes on to decrypt
        // and return the URL rather than failing.
        if (integrityResult == DatabaseResultCodes.INCIDENT_DETECTED) {
            environmentDataTable.reportSecurityIncident();
        }
        // Only the first row is read, matching the single-row use that saveRemoteManagementUrl
        // keeps.
        Cursor cursor = environmentDataTable.openHelper.getReadableDatabase().rawQuery("SELECT * FROM environment_data_container", null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        byte[] remoteUrl = environmentDataTable.decrypt(new DstDekEncryptedData(cursor.getBlob(cursor.getColumnIndex("remote_url"))));
        cursor.close();
        // The decrypted bytes are decoded as UTF-8, the reverse of the getBytes call in
        // saveRemoteManagementUrl. That call uses the platform default charset, which on Android
        // is UTF-8.
        return ByteArray.of(remoteUrl).toUtf8String();
    }

    @Override
    public synchronized byte[] getTransactionCredentialForCardId(String cardId, String credentialId) {
        // Lookup, integrity handling and decryption all happen inside
        // TransactionCredentialTable.loadCredentialData.
        return transactionCredentialTable.loadCredentialData(cardId, credentialId);
    }

    @Override
    public synchronized List<String> getTransactionCredentialIdsForCardId(String cardId) {
        transactionCredentialTable.checkIntegrity();
        SQLiteDatabase readableDatabase = transactionCredentialTable.openHelper.getReadableDatabase();
        List<String> credentialIds = new ArrayList<>();
        Cursor cursor = readableDatabase.rawQuery("SELECT credential_id FROM transaction_credentials_list WHERE card_id = ?",
                new String[]{cardId});
        // A card with no credentials gets an empty list, so callers can iterate without a null
        // check.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return credentialIds;
        }
        do {
            credentialIds.add(cursor.getString(cursor.getColumnIndex("credential_id")));
        } while (cursor.moveToNext());
        cursor.close();
        Integer.valueOf(credentialIds.size());
        return credentialIds;
    }

    @Override
    public synchronized int getTransactionCredentialStatusForCardId(String cardId, String credentialId) {
        transactionCredentialTable.checkIntegrity();
        // Starts as the UNKNOWN status value, which is what a caller receives when no row matches
        // the card id and credential id pair.
        int status = SingleUseKeyStatus.Status.UNKNOWN.getValue();
        Cursor cursor = transactionCredentialTable.openHelper.getReadableDatabase()
                .rawQuery("SELECT credential_status FROM transaction_credentials_list WHERE card_id = ? AND credential_id = ?",
                        new String[]{cardId, credentialId});
        if (cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndex("credential_status"));
        }
        cursor.close();
        return status;
    }

    @Override
    public synchronized String getTransactionCredentialTimeStampForCardId(String cardId, String credentialId) {
        transactionCredentialTable.checkIntegrity();
        Cursor cursor = transactionCredentialTable.openHelper.getReadableDatabase()
                .rawQuery("SELECT time_stamp FROM transaction_credentials_list WHERE card_id = ? AND credential_id = ?",
                        new String[]{cardId, credentialId});
        // This is the time_stamp column that updateTransactionCredentialStatusForCardId overwrites
        // on each status change. An unknown pair yields null.
        String timeStamp = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("time_stamp")) : null;
        cursor.close();
        return timeStamp;
    }

    @Override
    public synchronized byte[] getTransactionLogByIdForCardId(String cardId, int transactionLogId) {
        transactionLogTable.checkIntegrity();
        Cursor cursor = transactionLogTable.openHelper.getReadableDatabase()
                .rawQuery("SELECT transaction_data FROM transaction_logs WHERE card_id = ? AND transaction_log_id = ? ",
                        new String[]{cardId, String.valueOf(transactionLogId)});
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        DstDekEncryptedData encryptedData = new DstDekEncryptedData(cursor.getBlob(cursor.getColumnIndex("transaction_data")));
        // The cursor is closed before decryption, so a failure inside decrypt cannot leave the
        // cursor open.
        cursor.close();
        return transactionLogTable.decrypt(encryptedData);
    }

    @Override
    public synchronized List<Integer> getTransactionLogIdsForCardId(String cardId) {
        transactionLogTable.checkIntegrity();
        List<Integer> transactionLogIds = new ArrayList<>();
        Cursor cursor = transactionLogTable.openHelper.getReadableDatabase()
                .rawQuery("SELECT transaction_log_id FROM transaction_logs WHERE card_id = ?  ORDER BY time_stamp DESC",
                        new String[]{cardId});
        if (!cursor.moveToFirst()) {
            cursor.close();
            return transactionLogIds;
        }
        do {
            transactionLogIds.add(cursor.getInt(cursor.getColumnIndex("transaction_log_id")));
        } while (cursor.moveToNext());
        cursor.close();
        return transactionLogIds;
    }

    @Override
    public synchronized WalletData getWalletData() {
        // Wallet-wide data is stored as an ordinary wallet row under the fixed card id
        // WALLET_DATA_ID, the same key that saveWalletData writes.
        return getWalletDataForCardId("WALLET_DATA_ID");
    }

    @Override
    public synchronized WalletData getWalletDataForCardId(String cardId) {
        int integrityResult;
        // As in getRemoteManagementUrl, a disabled incident service skips the checksum pass, and
        // the data is still returned.
        if (!walletDataTable.incidentHandler.isEnabled()) {
            walletDataTable.log.infoLog("Wallet Data Table | Security incident service is disabled");
            integrityResult = DatabaseResultCodes.CHECK_DISABLED;
        } else {
            // The check covers every wallet row, not only the requested card. A bad checksum on
            // any card's wallet therefore reports an incident even when the requested row is
            // intact.
            List<WalletDataRecord> walletRows = walletDataTable.loadWallets();
            int size = walletRows.size();
            if (size > 0) {
                boolean checksumMismatch = false;
                for (int index = 0; index < size; index++) {
                    String version = walletRows.get(index).walletDataVersion;
                    String walletCardId = walletRows.get(index).cardId;
                    ByteArray walletBytes = ByteArray.of(walletRows.get(index).walletData);
                    checksumMismatch = walletDataTable.hasChecksumMismatch("Wallet data table",
                            walletRows.get(index).checksum, (walletCardId + version + walletBytes).getBytes());
                    if (checksumMismatch) {
                        break;
                    }
                }
                if (checksumMismatch) {
                    integrityResult = DatabaseResultCodes.INCIDENT_DETECTED;
                } else {
                    integrityResult = DatabaseResultCodes.NO_INCIDENT;
                }
            } else {
                integrityResult = DatabaseResultCodes.NO_INCIDENT;
            }
        }
        if (integrityResult == DatabaseResultCodes.INCIDENT_DETECTED) {
            walletDataTable.reportSecurityIncident();
        }
        Cursor cursor = walletDataTable.openHelper.getReadableDatabase()
                .rawQuery("SELECT wallet_data,wallet_data_version FROM wallet_data_container WHERE card_id = ? ",
                        new String[]{cardId});
        WalletData walletData = null;
        // No row for cardId returns null. Otherwise the decrypted bytes and version are wrapped in
        // a WalletDataResult tied to the wallet table helper.
        if (cursor.moveToFirst()) {
            byte[] data = walletDataTable.decrypt(new DstDekEncryptedData(cursor.getBlob(cursor.getColumnIndex("wallet_data"))));
            String version = cursor.getString(cursor.getColumnIndex("wallet_data_version"));
            walletData = new WalletDataResult(walletDataTable, version, data);
        }
        cursor.close();
        return walletData;
    }

    @Override
    public McbpDataBase initialize(final Context context) {
        this.context = context;
        // DatabaseHolder is obtained per context, and registering this instance on it lets code
        // holding the holder reach card data through this object.
        DatabaseHolder databaseHolder = DatabaseHolder.getInstance(context);
        databaseHolder.cardDataAccess = this;
        // The crypto engine and incident service are captured here, so they must be set through
        // the builder methods before initialize is called. All six tables share this one access
        // object.
        DatabaseAccess databaseAccess = new DatabaseAccess(
                this.context,
                this.databaseCrypto,
                databaseHolder,
                this.securityIncidentService);
        this.cardProfileTable = new CardProfileTable(databaseAccess);
        this.transactionCredentialTable = new TransactionCredentialTable(databaseAccess);
        this.mobileKeyTable = new MobileKeyTable(databaseAccess);
        this.walletDataTable = new WalletDataTable(databaseAccess);
        // The log cap is handed over at construction time. Changing maxTransactionLogsCount after
        // initialize does not reach the already built TransactionLogTable.
        this.transactionLogTable = new TransactionLogTable(databaseAccess, maxTransactionLogsCount);
        this.environmentDataTable = new EnvironmentDataTable(databaseAccess);
        // Calling initialize again builds fresh table helpers and re-registers this instance,
        // discarding the helpers created by the earlier call.
        return this;
    }

    @Override
    public synchronized void rolloverData(
            KeyDataRollover currentDataRollover,
            KeyDataRollover newDataRollover,
            byte[] rolloverKey,
            byte[] macKey,
            byte[] currentUpdateData,
            byte[] newUpdateData) throws GeneralSecurityException {
        // RolloverKeys packages the old and new key material. Every table step below re-encrypts
        // with rolloverKeys.cryptoEngine from oldKey to newKey and recomputes checksums with
        // rolloverKeys.macKey.
        RolloverKeys rolloverKeys = new RolloverKeys(currentDataRollover, newDataRollover, rolloverKey, macKey, currentUpdateData, newUpdateData);

        // roll over card profile list
        for (CardProfileRow cardProfile : cardProfileTable.getAllCardProfiles()) {
            String cardId = cardProfile.cardId;
            String cardState = String.valueOf(cardProfile.cardState);
            String profileDataVersion = cardProfile.profileDataVersion;
            byte[] profileData = cardProfile.profileData;
            // Profile data goes straight from encryption under the old key to encryption under the
            // new one. The plaintext is never stored in the table.
            byte[] rolledOverData = rolloverKeys.cryptoEngine.rolloverData(rolloverKeys.oldKey, rolloverKeys.newKey, profileData);
            // The input mirrors what the profile checks verify. For example, card "C1", version
            // "2", state 1 and rolled-over bytes 0xAB0x01 give the string "C121" followed by the
            // hex of those two bytes. The MAC uses the rollover MAC key directly instead of
            // computeChecksum.
            String checksumInput = cardId + profileDataVersion + cardState + ByteArray.of(rolledOverData).toHexString();
            byte[] checksum = cardProfileTable.databaseCrypto.generateMac(rolloverKeys.macKey, checksumInput.getBytes());
            new StringBuilder("Rollover card profile unprotectedData checksum : ")
                    .append(ByteArray.of(checksum).toHexString());
            SQLiteStatement statement = cardProfileTable.openHelper.getWritableDatabase()
                    .compileStatement("UPDATE card_profiles_lists SET profile_data = ?, checksum = ?  WHERE  card_id = ? ;");
            statement.bindBlob(1, rolledOverData);
            statement.bindBlob(2, checksum);
            statement.bindString(3, cardId);
            statement.executeUpdateDelete();
            statement.clearBindings();
        }
        // Profile rows were rewritten underneath the cache, so it is dropped before the remaining
        // tables are processed.
        cardProfileTable.cache.invalidate();
        // roll over transaction credentials
        transactionCredentialTable.rolloverCredentials(rolloverKeys);
        // roll over mobile keys
        mobileKeyTable.rolloverMobileKeys(rolloverKeys);
        // roll over wallet data
        walletDataTable.rolloverWallets(rolloverKeys);
        // roll over environment data
        environmentDataTable.rolloverEnvironment(rolloverKeys);
        // roll over transaction logs
        transactionLogTable.rolloverLogs(rolloverKeys);
    }

    @Override
    public synchronized void rolloverMobileKeys(String mobileKeyId, HashMap<String, RMKekEncryptedData> rolloverKeys) throws GeneralSecurityException {
        SQLiteDatabase writableDatabase = mobileKeyTable.openHelper.getWritableDatabase();
        // All updates share one transaction. If any step throws, the finally block ends the
        // transaction without setTransactionSuccessful and SQLite rolls back every key changed so
        // far.
        writableDatabase.beginTransaction();
        try {
            for (Map.Entry<String, RMKekEncryptedData> entry : rolloverKeys.entrySet()) {
                // Each incoming value is re-encrypted by the table helper before storage, so only
                // the DstDek form reaches the table.
                DstDekEncryptedData encryptedData = mobileKeyTable.encrypt(entry.getValue().getEncryptedData());
                String mobileKeyType = entry.getKey();
                mobileKeyTable.checkIntegrity();
                Cursor cursor = mobileKeyTable.openHelper.getReadableDatabase()
                        .rawQuery("SELECT * FROM mobile_keys WHERE mobile_keyset_id = ? AND mobile_key_type = ? ",
                                new String[]{mobileKeyId, mobileKeyType});
                MobileKeyRow mobileKeyRow;
                // When no row exists for this set and type, mobileKeyRow stays null and the type
                // is skipped. Rollover only replaces keys that are already stored and never
                // inserts new ones.
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    mobileKeyRow = null;
                } else {
                    mobileKeyRow = new MobileKeyRow();
                    if (cursor.moveToFirst()) {
                        byte[] mobileKeyValue = cursor.getBlob(cursor.getColumnIndex("mobile_key_value"));
                        byte[] checksum = cursor.getBlob(cursor.getColumnIndex("checksum"));
                        mobileKeyRow.mobileKeySetId = mobileKeyId;
                        mobileKeyRow.mobileKeyValue = mobileKeyValue;
                        mobileKeyRow.mobileKeyType = mobileKeyType;
                        mobileKeyRow.checksum = checksum;
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
                SQLiteStatement statement = writableDatabase.compileStatement("UPDATE mobile_keys SET mobile_key_value = ?, checksum = ? WHERE mobile_keyset_id = ? AND mobile_key_type = ?  ;");
                statement.bindBlob(1, encryptedData.getEncryptedData());
                if (mobileKeyRow != null) {
                    // The checksum covers the set id, the key type and the hex of the new
                    // encrypted value, so it matches the value bound in position 1.
                    statement.bindBlob(2, mobileKeyTable.computeChecksum(mobileKeyRow.mobileKeySetId + mobileKeyType
                            + ByteArray.of(encryptedData.getEncryptedData()).toHexString()));
                    statement.bindString(3, mobileKeyId);
                    statement.bindString(4, mobileKeyType);
                    long result = statement.executeUpdateDelete();
                    statement.clearBindings();
                    if (result == -1L) {
                        throw new IllegalArgumentException("Unable to store the mobile key");
                    }
                }
            }
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
    }

    @Override
    public synchronized void rolloverTransactionCredentialsAndCardProfiles(
            HashMap<String, HashMap<String, byte[]>> rolloverCredentials,
            HashMap<String, byte[]> rolloverCardProfiles) {
        SQLiteDatabase writableDatabase = cardProfileTable.openHelper.getWritableDatabase();
        // Profiles are replaced inside a single transaction, so either all listed profiles change
        // or none do.
        writableDatabase.beginTransaction();
        try {
            for (Map.Entry<String, byte[]> entry : rolloverCardProfiles.entrySet()) {
                DstDekEncryptedData encryptedProfile = cardProfileTable.encrypt(entry.getValue());
                SQLiteStatement statement = writableDatabase.compileStatement("UPDATE card_profiles_lists SET profile_data = ?, checksum = ?  WHERE  card_id = ? ;");
                String cardId = entry.getKey();
                // A card id with no stored profile is skipped, so this method never inserts
                // profiles. The state and version come from the existing row because the checksum
                // covers them even though they do not change.
                CardProfileRow cardProfile = cardProfileTable.getCardProfile(cardId);
                if (cardProfile != null) {
                    String cardState = String.valueOf(cardProfile.cardState);
                    String profileDataVersion = cardProfile.profileDataVersion;
                    byte[] encryptedData = encryptedProfile.getEncryptedData();
                    byte[] checksum = cardProfileTable.computeChecksum(cardId + profileDataVersion + cardState
                            + ByteArray.of(encryptedData).toHexString());
                    statement.bindBlob(1, encryptedData);
                    statement.bindBlob(2, checksum);
                    statement.bindString(3, cardId);
                    statement.executeUpdateDelete();
                    statement.clearBindings();
                }
            }
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
            // The cache is invalidated in finally, so it is dropped whether the transaction
            // committed or rolled back.
            cardProfileTable.cache.invalidate();
        }
        // Credentials are updated only after the profile transaction has ended, as a separate
        // step. A failure here does not undo the committed profile changes.
        transactionCredentialTable.updateEncryptedData(rolloverCredentials);
    }

    @Override
    public synchronized void saveCardProfile(String cardId, byte[] cardProfile, String version) throws GeneralSecurityException {
        // Encryption happens before the existence check, so both the insert branch and the update
        // branch store the same ciphertext.
        DstDekEncryptedData encryptedProfile = cardProfileTable.encrypt(cardProfile);
        if (cardProfileTable.getCardProfile(cardId) == null) {
            SQLiteStatement statement = cardProfileTable.openHelper.getWritableDatabase()
                    .compileStatement("INSERT INTO card_profiles_lists ( card_id , profile_data , card_state , profile_data_version , checksum )  VALUES (?,?,?,?,?);");
            // A newly inserted profile always starts in the NOT_ACTIVATED state, and that state
            // value is part of its checksum input together with card id, version and the encrypted
            // bytes in their ByteArray string form.
            byte[] checksum = cardProfileTable.computeChecksum(cardId + version + String.valueOf(CardState.NOT_ACTIVATED.getValue())
                    + ByteArray.of(encryptedProfile.getEncryptedData()));
            statement.bindString(1, cardId);
            statement.bindBlob(2, encryptedProfile.getEncryptedData());
            statement.bindLong(3, CardState.NOT_ACTIVATED.getValue());
            statement.bindString(4, version);
            statement.bindBlob(5, checksum);
            long executeInsert = statement.executeInsert();
            statement.clearBindings();
            // Only the insert result is checked. The update branch below does not inspect how many
            // rows changed.
            if (executeInsert == -1L) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        } else {
            // The existing row supplies the current card state, which the update keeps while it
            // replaces the data, the version and the checksum.
            CardProfileRow existingProfile = cardProfileTable.getCardProfile(cardId);
            SQLiteDatabase writableDatabase = cardProfileTable.openHelper.getWritableDatabase();
            byte[] checksum = cardProfileTable.computeChecksum(cardId + version + existingProfile.cardState
                    + ByteArray.of(encryptedProfile.getEncryptedData()));
            SQLiteStatement statement = writableDatabase.compileStatement("UPDATE card_profiles_lists SET profile_data = ?, profile_data_version = ?, checksum = ? WHERE  card_id = ? ;");
            statement.bindBlob(1, encryptedProfile.getEncryptedData());
            statement.bindString(2, version);
            statement.bindBlob(3, checksum);
            statement.bindString(4, cardId);
            statement.executeUpdateDelete();
            statement.clearBindings();
        }
        // The caller's plaintext array is cleared once encryption is done, so callers must not
        // read cardProfile after this method returns.
        ByteArrayUtils.clearByteArray(cardProfile);
        // Both branches change a profile row, so the cache is dropped in either case.
        cardProfileTable.cache.invalidate();
    }

    @Override
    public synchronized void saveCardStateByCardId(String cardId, int cardState) {
        SQLiteDatabase writableDatabase = cardProfileTable.openHelper.getWritableDatabase();
        SQLiteStatement statement = writableDatabase.compileStatement("UPDATE card_profiles_lists SET card_state = ?  , checksum = ?  WHERE card_id = ? ");
        // The version and encrypted data are read back only because the checksum covers them
        // together with the new state. The state cannot be changed without recomputing the
        // checksum over all four fields.
        Cursor cursor = writableDatabase.rawQuery("SELECT * FROM card_profiles_lists WHERE card_id = ?",
                new String[]{cardId});
        String profileDataVersion = null;
        byte[] profileData = null;
        // When no row matches cardId, the version and data stay null and the UPDATE below matches
        // no rows, so nothing is stored.
        if (cursor.moveToFirst()) {
            profileDataVersion = cursor.getString(cursor.getColumnIndex("profile_data_version"));
            profileData = cursor.getBlob(cursor.getColumnIndex("profile_data"));
        }
        cursor.close();
        byte[] checksum = cardProfileTable.computeChecksum(cardId + profileDataVersion + String.valueOf(cardState) + ByteArray.of(profileData));
        statement.bindLong(1, cardState);
        statement.bindBlob(2, checksum);
        statement.bindString(3, cardId);
        statement.executeUpdateDelete();
        statement.clearBindings();
        cardProfileTable.cache.invalidate();
    }

    @Override
    public synchronized void saveEncryptedMobileKey(String mobileKeySetId, String mobileKeyType, RMKekEncryptedData mobileKey) {
        // The RMKek-encrypted key is wrapped once more by the table helper, and only that outer
        // DstDek form is written.
        DstDekEncryptedData encryptedKey = mobileKeyTable.encrypt(mobileKey.getEncryptedData());
        SQLiteDatabase writableDatabase = mobileKeyTable.openHelper.getWritableDatabase();
        // An existing pair is updated in place and a new pair is inserted. Both statements list
        // their parameters in the same order (value, checksum, set id, type), so the binding code
        // below serves either one.
        boolean insert = mobileKeyTable.loadMobileKey(mobileKeySetId, mobileKeyType) == null;
        SQLiteStatement statement = writableDatabase.compileStatement(insert
                ? "INSERT INTO mobile_keys ( mobile_key_value , checksum , mobile_keyset_id , mobile_key_type )  VALUES (?,?,?,?);"
                : "UPDATE mobile_keys SET mobile_key_value = ?  , checksum = ? WHERE mobile_keyset_id = ? AND mobile_key_type = ?  ;");
        String checksumInput;
        // The null branch stores SQL NULL as the value and checksums the hex of an empty byte
        // array after the set id and type.
        if (encryptedKey != null) {
            checksumInput = mobileKeySetId + mobileKeyType + ByteArray.of(encryptedKey.getEncryptedData());
            statement.bindBlob(1, encryptedKey.getEncryptedData());
        } else {
            checksumInput = mobileKeySetId + mobileKeyType + ByteArray.of(new byte[0]).toHexString();
            statement.bindNull(1);
        }
        byte[] checksum = mobileKeyTable.computeChecksum(checksumInput);
        new StringBuilder("Save MobileKeys | Checksum : ").append(ByteArray.of(checksum).toHexString());
        statement.bindBlob(2, checksum);
        statement.bindString(3, mobileKeySetId);
        statement.bindString(4, mobileKeyType);
        long result = insert ? statement.executeInsert() : statement.executeUpdateDelete();
        statement.clearBindings();
        // Only the insert path can report -1. The update path returns a row count.
        if (result == -1L) {
            throw new IllegalArgumentException("Unable to store the mobile key");
        }
    }

    @Override
    public synchronized void saveRemoteManagementUrl(String remoteManagementUrl) {
        SQLiteDatabase writableDatabase = environmentDataTable.openHelper.getWritableDatabase();
        // The table is kept to one row: the first save inserts it and every later save updates it.
        if (DatabaseUtils.queryNumEntries(writableDatabase, "environment_data_container") == 0L) {
            SQLiteStatement statement = writableDatabase.compileStatement("INSERT INTO environment_data_container ( remote_url , checksum )  VALUES (?,?);");
            String checksumInput;
            // A null or empty URL stores NULL and checksums the hex of an empty array. A non-empty
            // URL is encrypted, and the hex of the ciphertext becomes the checksum input checked
            // by getRemoteManagementUrl.
            if (TextUtils.isEmpty(remoteManagementUrl)) {
                checksumInput = ByteArray.of(new byte[0]).toHexString();
                statement.bindNull(1);
            } else {
                DstDekEncryptedData encryptedUrl = environmentDataTable.encrypt(remoteManagementUrl.getBytes());
                checksumInput = ByteArray.of(encryptedUrl.getEncryptedData()).toHexString();
                statement.bindBlob(1, encryptedUrl.getEncryptedData());
            }
            statement.bindBlob(2, environmentDataTable.computeChecksum(checksumInput));
            long executeInsert = statement.executeInsert();
            statement.clearBindings();
            if (executeInsert == -1L) {
                throw new LdeUncheckedException("Unable to update the database");
            }
            return;
        }
        // This UPDATE has no WHERE clause, so it rewrites every row of the table. That is the
        // single row the insert branch created.
        SQLiteStatement statement = writableDatabase.compileStatement("UPDATE environment_data_container SET remote_url = ?  , checksum = ? ;");
        String checksumInput;
        if (TextUtils.isEmpty(remoteManagementUrl)) {
            checksumInput = ByteArray.of(new byte[0]).toHexString();
            statement.bindNull(1);
        } else {
            DstDekEncryptedData encryptedUrl = environmentDataTable.encrypt(remoteManagementUrl.getBytes());
            checksumInput = ByteArray.of(encryptedUrl.getEncryptedData()).toHexString();
            statement.bindBlob(1, encryptedUrl.getEncryptedData());
        }
        statement.bindBlob(2, environmentDataTable.computeChecksum(checksumInput));
        int executeUpdateDelete = statement.executeUpdateDelete();
        statement.clearBindings();
        // Because the table was found non-empty, an update that changes zero rows is treated as a
        // storage failure.
        if (executeUpdateDelete == 0) {
            throw new LdeUncheckedException("Unable to update the database");
        }
    }

    @Override
    public synchronized void saveTransactionLogForCardId(String cardId, String transactionId, String logVersion, String timeStamp, byte[] transactionLogData) {
        SQLiteDatabase writableDatabase = transactionLogTable.openHelper.getWritableDatabase();
        Cursor cursor = writableDatabase.rawQuery("SELECT transaction_log_id FROM transaction_logs WHERE card_id = ? ",
                new String[]{cardId});
        // The limit is the log table's index value. Once a card holds that many logs or more, the
        // new log overwrites that card's oldest log instead of adding a row. For example, with
        // index 10 and 10 stored logs, the row with the smallest time_stamp is reused and keeps
        // its transaction_log_id.
        if (cursor.getCount() >= transactionLogTable.index) {
            // The log limit is reached: the oldest entry is overwritten
            cursor.close();
            // Ascending time_stamp order puts the oldest log first. This query is limited to the
            // same card, so another card's logs are never overwritten.
            Cursor oldestCursor = writableDatabase.rawQuery("SELECT transaction_log_id FROM transaction_logs WHERE card_id = ?  ORDER BY time_stamp ASC",
                    new String[]{cardId});
            if (!oldestCursor.moveToFirst()) {
                oldestCursor.close();
                return;
            }
            String oldestLogId = oldestCursor.getString(oldestCursor.getColumnIndex("transaction_log_id"));
            oldestCursor.close();
            DstDekEncryptedData encryptedLog = transactionLogTable.encrypt(transactionLogData);
            // The integrity check runs before the oldest row is read back, so tampering is
            // reported before that row is replaced.
            transactionLogTable.checkIntegrity();
            Cursor logCursor = transactionLogTable.openHelper.getReadableDatabase()
                    .rawQuery("SELECT * FROM transaction_logs WHERE transaction_log_id = ?", new String[]{oldestLogId});
            TransactionLogRecord oldestLog;
            if (!logCursor.moveToFirst()) {
                logCursor.close();
                oldestLog = null;
            } else {
                oldestLog = new TransactionLogRecord();
                String logId = logCursor.getString(logCursor.getColumnIndex("transaction_log_id"));
                String storedTransactionId = logCursor.getString(logCursor.getColumnIndex("transaction_id"));
                String storedTimeStamp = logCursor.getString(logCursor.getColumnIndex("time_stamp"));
                String storedLogVersion = logCursor.getString(logCursor.getColumnIndex("log_version"));
                byte[] storedData = logCursor.getBlob(logCursor.getColumnIndex("transaction_data"));
                byte[] storedChecksum = logCursor.getBlob(logCursor.getColumnIndex("checksum"));
                oldestLog.transactionLogId = logId;
                oldestLog.transactionId = storedTransactionId;
                oldestLog.timeStamp = storedTimeStamp;
                oldestLog.logVersion = storedLogVersion;
                oldestLog.transactionData = storedData;
                oldestLog.checksum = storedChecksum;
                logCursor.close();
            }
            if (oldestLog == null) {
                return;
            }
            // The log_version column is not updated, so the checksum uses the stored version of
            // the reused row instead of the logVersion argument. A null transactionId is appended
            // as the text "null" by Java string concatenation.
            byte[] checksum = transactionLogTable.computeChecksum(cardId + transactionId + oldestLog.logVersion + timeStamp
                    + ByteArray.of(encryptedLog.getEncryptedData()).toHexString());
            SQLiteStatement statement = writableDatabase.compileStatement("UPDATE transaction_logs SET transaction_data = ?, transaction_id = ?, time_stamp =?, checksum =?  WHERE transaction_log_id = ? ;");
            statement.bindBlob(1, encryptedLog.getEncryptedData());
            // With a null transactionId, parameter 2 stays unbound. SQLite treats an unbound
            // parameter as NULL, so the column is cleared.
            if (transactionId != null) {
                statement.bindString(2, transactionId);
            }
            statement.bindString(3, timeStamp);
            statement.bindBlob(4, checksum);
            statement.bindString(5, oldestLogId);
            int executeUpdateDelete = statement.executeUpdateDelete();
            statement.clearBindings();
            if (executeUpdateDelete == 0) {
                throw new LdeUncheckedException("Unable to update the database");
            }
            return;
        }
        cursor.close();
        // Below the limit, a fresh row is inserted and SQLite assigns a new transaction_log_id.
        DstDekEncryptedData encryptedLog = transactionLogTable.encrypt(transactionLogData);
        SQLiteStatement statement = writableDatabase.compileStatement("INSERT INTO transaction_logs ( card_id , transaction_id , transaction_data , time_stamp , log_version , checksum )  VALUES (?,?,?,?,?,?);");
        // The checksum input is card id, transaction id, version, time stamp and the hex of the
        // encrypted log, in that order. The overwrite branch uses the same order.
        byte[] checksum = transactionLogTable.computeChecksum(cardId + transactionId + logVersion + timeStamp
                + ByteArray.of(encryptedLog.getEncryptedData()).toHexString());
        statement.bindString(1, cardId);
        if (transactionId != null) {
            statement.bindString(2, transactionId);
        }
        statement.bindBlob(3, encryptedLog.getEncryptedData());
        statement.bindString(4, timeStamp);
        statement.bindString(5, logVersion);
        statement.bindBlob(6, checksum);
        long executeInsert = statement.executeInsert();
        statement.clearBindings();
        if (executeInsert == -1L) {
            throw new LdeUncheckedException("Unable to update the database");
        }
    }

    @Override
    public synchronized void saveWalletData(WalletData walletData) {
        // Uses the same fixed card id that getWalletData reads.
        saveWalletDataForCardId("WALLET_DATA_ID", walletData);
    }

    @Override
    public synchronized void saveWalletDataForCardId(String cardId, WalletData walletData) {
        SQLiteDatabase writableDatabase = walletDataTable.openHelper.getWritableDatabase();
        // A null or empty card id goes to the INSERT path. Android's bindString rejects a null
        // value with an IllegalArgumentException, so a null cardId fails when parameter 4 is
        // bound.
        boolean walletExists = cardId != null && !cardId.isEmpty()
                && DatabaseUtils.queryNumEntries(walletDataTable.openHelper.getReadableDatabase(), "wallet_data_container",
                "card_id = ?", new String[]{cardId}) != 0L;
        // Both statements list their parameters as data, version, checksum, card id, so the
        // bindings below fit either one.
        SQLiteStatement statement = writableDatabase.compileStatement(walletExists
                ? "UPDATE wallet_data_container SET wallet_data = ?, wallet_data_version = ?, checksum = ? WHERE  card_id = ? ;"
                : "INSERT INTO wallet_data_container ( wallet_data , wallet_data_version , checksum , card_id )  VALUES (?,?,?,?);");
        byte[] data = walletData.getData();
        String version = walletData.getVersion();
        DstDekEncryptedData encryptedData = walletDataTable.encrypt(data);
        String checksumInput;
        // A null wallet payload stores SQL NULL and checksums the card id and version followed by
        // the hex of an empty array.
        if (data != null) {
            checksumInput = cardId + version + ByteArray.of(encryptedData.getEncryptedData()).toHexString();
            statement.bindBlob(1, encryptedData.getEncryptedData());
        } else {
            checksumInput = cardId + version + ByteArray.of(new byte[0]).toHexString();
            statement.bindNull(1);
        }
        byte[] checksum = walletDataTable.computeChecksum(checksumInput);
        statement.bindString(2, version);
        statement.bindBlob(3, checksum);
        statement.bindString(4, cardId);
        statement.executeUpdateDelete();
        statement.clearBindings();
    }

    @Override
    public synchronized void updateCardProfile(String cardId, byte[] cardProfile, String version) {
        SQLiteDatabase writableDatabase = cardProfileTable.openHelper.getWritableDatabase();
        DstDekEncryptedData encryptedProfile = cardProfileTable.encrypt(cardProfile);
        // Reads the current card state because it is part of the profile checksum. For an unknown
        // card the UPDATE below matches nothing, since this method never inserts.
        byte[] checksum = cardProfileTable.computeChecksum(cardId + version + String.valueOf(cardProfileTable.getCardState(cardId))
                + ByteArray.of(encryptedProfile.getEncryptedData()));
        SQLiteStatement statement = writableDatabase.compileStatement("UPDATE card_profiles_lists SET profile_data = ? , profile_data_version = ? , checksum = ? WHERE  card_id = ? ");
        statement.bindBlob(1, encryptedProfile.getEncryptedData());
        statement.bindString(2, version);
        statement.bindBlob(3, checksum);
        statement.bindString(4, cardId);
        statement.executeUpdateDelete();
        statement.clearBindings();
        // The row changed underneath the cache, so it is dropped, as in saveCardProfile.
        cardProfileTable.cache.invalidate();
    }

    @Override
    public synchronized void updateTransactionCredentialStatusForCardId(final String cardId, final int atc, final int credentialStatus, final String timeOfStatusChange) {
        transactionCredentialTable.checkIntegrity();
        // The full row is loaded by card and ATC so that the new checksum can include the
        // credential id, data version and credential bytes, which stay unchanged.
        TransactionCredentialRecord credential = TransactionCredentialTable.readCredential(transactionCredentialTable.openHelper.getReadableDatabase()
                .rawQuery("SELECT * FROM transaction_credentials_list WHERE card_id = ? AND atc = ? ",
                        new String[]{cardId, String.valueOf(atc)}));
        String credentialId = credential.credentialId;
        String status = String.valueOf(credentialStatus);
        String dataVersion = credential.credentialDataVersion;
        String credentialHex = ByteArray.of(credential.credential).toHexString();
        // The checksum covers every field of the row. Changing the status or time stamp therefore
        // requires recomputing it over card id, credential id, status, ATC, time stamp, version
        // and credential hex together.
        byte[] checksum = transactionCredentialTable.computeChecksum(cardId + credentialId + status + String.valueOf(atc)
                + timeOfStatusChange + dataVersion + credentialHex);
        SQLiteStatement statement = transactionCredentialTable.openHelper.getWritableDatabase()
                .compileStatement("UPDATE transaction_credentials_list SET credential_status = ? , checksum = ?  , time_stamp = ?  WHERE  card_id = ? AND atc = ? ");
        statement.bindLong(1, credentialStatus);
        statement.bindBlob(2, checksum);
        statement.bindString(3, timeOfStatusChange);
        statement.bindString(4, cardId);
        statement.bindLong(5, atc);
        statement.executeUpdateDelete();
        statement.clearBindings();
    }

    @Override
    public synchronized void wipeAllData() {
        // Delete all mobile keys
        mobileKeyTable.openHelper.getWritableDatabase().delete("mobile_keys", null, null);

        // Delete all card profiles
        cardProfileTable.openHelper.getWritableDatabase().delete("card_profiles_lists", null, null);
        // The profile cache must be dropped right after its table is emptied, or getAllCardIds
        // would keep returning deleted ids.
        cardProfileTable.cache.invalidate();

        // Delete all transaction credentials
        SQLiteDatabase writableDatabase = transactionCredentialTable.openHelper.getWritableDatabase();
        // The credential delete only runs when rows exist, so a DELETE reporting zero rows means
        // the table did not change and is treated as a storage failure.
        if (DatabaseUtils.queryNumEntries(writableDatabase, "transaction_credentials_list") != 0L) {
            SQLiteStatement statement = writableDatabase.compileStatement("DELETE FROM transaction_credentials_list;");
            int executeUpdateDelete = statement.executeUpdateDelete();
            statement.clearBindings();
            if (executeUpdateDelete == 0) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }

        // Delete all transaction logs
        transactionLogTable.openHelper.getWritableDatabase().delete("transaction_logs", null, null);

        // Delete wallet data
        walletDataTable.openHelper.getWritableDatabase().delete("wallet_data_container", null, null);

        // Delete remote mobile management url
        environmentDataTable.openHelper.getWritableDatabase().delete("environment_data_container", null, null);

    }

    @Override
    public synchronized void wipeCardProfileAndRelatedData(String cardId) {
        // Delete card profile for the current card id
        SQLiteDatabase writableDatabase = cardProfileTable.openHelper.getWritableDatabase();
        // Only the card_profiles_lists row is removed here. The card's credentials, logs and
        // wallet are cleared by their own wipe methods. An unknown card id is a no-op.
        if (DatabaseUtils.queryNumEntries(writableDatabase, "card_profiles_lists", "card_id = ? ", new String[]{cardId})
                != 0L) {
            SQLiteStatement statement = writableDatabase.compileStatement("DELETE FROM card_profiles_lists WHERE card_id = ? ;");
            statement.bindString(1, cardId);
            int executeUpdateDelete = statement.executeUpdateDelete();
            statement.clearBindings();
            if (executeUpdateDelete == 0) {
                throw new LdeUncheckedException("Unable to update the database");
            }
            // The cache is dropped only when a row was actually deleted.
            cardProfileTable.cache.invalidate();
        }
    }

    @Override
    public synchronized void wipeMobileKeysForKeySetId(String mobileKeySetId) {
        // Delete all mobile keys for specific key set id
        SQLiteStatement statement = mobileKeyTable.openHelper.getWritableDatabase()
                .compileStatement("DELETE FROM mobile_keys WHERE mobile_keyset_id = ? ;");
        statement.bindString(1, mobileKeySetId);
        // Deletes every key type in the set. A set with no rows completes without error.
        statement.executeUpdateDelete();
        statement.clearBindings();
    }

    @Override
    public synchronized void wipeOldAndSaveNewTransactionCredentialsForCardId(String cardId, List<String> credentialsIdsToDelete, String credentialDataVersion, List<TransactionCredentialInfo> credentialsToSave) {
        // Also locks on the credential table's open helper, so other code that synchronizes on
        // that helper cannot interleave while the deletes and saves run.
        synchronized (transactionCredentialTable.openHelper) {
            SQLiteDatabase writableDatabase = transactionCredentialTable.openHelper.getWritableDatabase();
            // A null delete list is allowed and skips the deletes. credentialsToSave must be
            // non-null, because the loop below dereferences it.
            if (credentialsIdsToDelete != null) {
                for (String credentialId : credentialsIdsToDelete) {
                    transactionCredentialTable.deleteCredential(cardId, credentialId, writableDatabase);
                }
            }
            // The saves run after all deletes. An id that appears in both lists therefore ends up
            // stored with its new data.
            for (TransactionCredentialInfo info : credentialsToSave) {
                transactionCredentialTable.saveCredential(cardId, info.getTransactionCredentialId(),
                        info.getTransactionCredentialStatus(), info.getAtc(), info.getTimeStamp(),
                        info.getSerializedTransactionCredential(), credentialDataVersion, writableDatabase);
            }
        }
    }

    @Override
    public synchronized void wipeTransactionCredentialsForCardId(String cardId) {
        SQLiteDatabase writableDatabase = transactionCredentialTable.openHelper.getWritableDatabase();
        // The row count is checked first, so an unknown card is a no-op while a DELETE that
        // removes nothing from a non-empty match is reported as a failure.
        if (DatabaseUtils.queryNumEntries(writableDatabase, "transaction_credentials_list", "card_id = ? ",
                new String[]{cardId}) != 0L) {
            SQLiteStatement statement = writableDatabase.compileStatement("DELETE FROM transaction_credentials_list WHERE card_id = ? ;");
            statement.bindString(1, cardId);
            int executeUpdateDelete = statement.executeUpdateDelete();
            statement.clearBindings();
            if (executeUpdateDelete == 0) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
    }

    @Override
    public synchronized void wipeTransactionLogByIdForCardId(String cardId, String transactionLogId) {
        SQLiteStatement statement = transactionLogTable.openHelper.getWritableDatabase()
                .compileStatement("DELETE FROM transaction_logs WHERE card_id = ? AND transaction_log_id = ? ;");
        statement.bindString(1, cardId);
        statement.bindString(2, transactionLogId);
        // The affected-row count is ignored, so an id that does not exist for this card completes
        // without error.
        statement.executeUpdateDelete();
        statement.clearBindings();
    }

    @Override
    public synchronized void wipeTransactionLogsForCardId(String cardId) {
        SQLiteDatabase writableDatabase = transactionLogTable.openHelper.getWritableDatabase();
        // The same pattern as wipeTransactionCredentialsForCardId: nothing happens for a card with
        // no logs, and zero deleted rows after a positive count throws.
        if (DatabaseUtils.queryNumEntries(writableDatabase, "transaction_logs", "card_id = ? ", new String[]{cardId}) != 0L) {
            SQLiteStatement statement = writableDatabase.compileStatement("DELETE FROM transaction_logs WHERE card_id = ? ;");
            statement.bindString(1, cardId);
            int executeUpdateDelete = statement.executeUpdateDelete();
            statement.clearBindings();
            if (executeUpdateDelete == 0) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
    }

    @Override
    public McbpDataBase usingOptionalDatabaseUpgradeHelper(DatabaseUpgradeHelper databaseUpgradeHelper) {
        // The helper is consulted at upgrade time, so it can be set before or after initialize as
        // long as that happens before the database is opened.
        this.upgradeHelper = databaseUpgradeHelper;
        return this;
    }

    @Override
    public McbpDataBase usingOptionalSecurityIncidentService(SecurityIncidentService securityIncidentService) {
        // Must be set before initialize, which copies the service into the shared DatabaseAccess.
        this.securityIncidentService = securityIncidentService;
        return this;
    }

    @Override
    public McbpDataBase withDatabaseCrypto(DatabaseCrypto databaseCrypto) {
        // Must be set before initialize. All table helpers get their encryption and checksum
        // behaviour from the DatabaseAccess built there.
        this.databaseCrypto = databaseCrypto;
        return this;
    }

    @Override
    public McbpDataBase withMaxTransactionLogsCount(int maxTransactionLogsCount) {
        // Must be set before initialize, which passes the value to the TransactionLogTable
        // constructor.
        this.maxTransactionLogsCount = maxTransactionLogsCount;
        return this;
    }
}
