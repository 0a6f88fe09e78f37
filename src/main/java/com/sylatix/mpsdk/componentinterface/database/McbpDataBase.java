/*
 * Contract for the local store, set up in builder style: initialize and the with and using methods
 * each return McbpDataBase, so calls can be chained. Card profiles, state, credentials, logs and
 * per-card wallet data are keyed by card id; mobile keys are keyed by key set id and key type. The
 * rollover methods move stored data from one key to another.
 */
package com.sylatix.mpsdk.componentinterface.database;

import android.content.Context;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyDataRollover;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;

/**
 * The library's local store: card profiles, credentials, mobile keys, wallet data, the
 * remote-management address and transaction logs.
 */
public interface McbpDataBase {
    McbpDataBase initialize(Context context);

    McbpDataBase withDatabaseCrypto(DatabaseCrypto databaseCrypto);

    McbpDataBase withMaxTransactionLogsCount(int maxTransactionLogsCount);

    McbpDataBase usingOptionalSecurityIncidentService(SecurityIncidentService securityIncidentService);

    McbpDataBase usingOptionalDatabaseUpgradeHelper(DatabaseUpgradeHelper databaseUpgradeHelper);

    List<String> getAllCardIds();

    byte[] getCardProfileByCardId(String cardId);

    String getCardProfileVersionByCardId(String cardId);

    /**
     * Returns an int; CardState.fromValue maps 0, 1 and 2 and throws on any other number.
     */
    int getCardStateByCardId(String cardId);

    /**
     * Declares GeneralSecurityException, while updateCardProfile does not.
     */
    void saveCardProfile(String cardId, byte[] cardProfile, String version) throws GeneralSecurityException;

    void updateCardProfile(String cardId, byte[] cardProfile, String version);

    void saveCardStateByCardId(String cardId, int cardState);

    void wipeCardProfileAndRelatedData(String cardId);

    RMKekEncryptedData getEncryptedMobileKey(String mobileKeySetId, String mobileKeyType);

    void saveEncryptedMobileKey(String mobileKeySetId, String mobileKeyType, RMKekEncryptedData mobileKey);

    String getMobileKeySetId();

    List<String> getMobileKeyTypesInKeySet(String mobileKeySetId);

    void wipeMobileKeysForKeySetId(String mobileKeySetId);

    String getRemoteManagementUrl();

    void saveRemoteManagementUrl(String remoteManagementUrl);

    byte[] getTransactionCredentialForCardId(String cardId, String credentialId);

    List<String> getTransactionCredentialIdsForCardId(String cardId);

    /**
     * Statuses are ints; SingleUseKeyStatus.Status covers 0 to 4, and its fromValue maps any other
     * number to UNKNOWN.
     */
    int getTransactionCredentialStatusForCardId(String cardId, String credentialId);

    String getTransactionCredentialTimeStampForCardId(String cardId, String credentialId);

    String getFirstTransactionCredentialIdForCardIdWithStatus(String cardId, int status);

    void updateTransactionCredentialStatusForCardId(String cardId, int atc, int credentialStatus, String timeOfStatusChange);

    /**
     * Ids to delete and credentials to save come in one call, with a data version string.
     */
    void wipeOldAndSaveNewTransactionCredentialsForCardId(String cardId, List<String> credentialsIdsToDelete,
            String credentialDataVersion, List<TransactionCredentialInfo> credentialsToSave);

    void wipeTransactionCredentialsForCardId(String cardId);

    void saveTransactionLogForCardId(String cardId, String transactionId, String logVersion, String timeStamp,
            byte[] transactionLogData);

    byte[] getTransactionLogByIdForCardId(String cardId, int transactionLogId);

    List<Integer> getTransactionLogIdsForCardId(String cardId);

    /**
     * Takes the log id as a String, while getTransactionLogByIdForCardId and
     * getTransactionLogIdsForCardId use int and Integer values.
     */
    void wipeTransactionLogByIdForCardId(String cardId, String transactionLogId);

    void wipeTransactionLogsForCardId(String cardId);

    /**
     * This is the database WalletData with bytes and a version, not the card-level WalletData of
     * the parent package.
     */
    WalletData getWalletData();

    void saveWalletData(WalletData walletData);

    WalletData getWalletDataForCardId(String cardId);

    void saveWalletDataForCardId(String cardId, WalletData walletData);

    void wipeAllData();

    /**
     * Takes the current and the new KeyDataRollover together with a rollover key, a MAC key and
     * update data for each side.
     */
    void rolloverData(KeyDataRollover currentDataRollover, KeyDataRollover newDataRollover, byte[] rolloverKey,
            byte[] macKey, byte[] currentUpdateData, byte[] newUpdateData) throws GeneralSecurityException;

    void rolloverMobileKeys(String mobileKeySetId, HashMap<String, RMKekEncryptedData> rolloverKeys)
            throws GeneralSecurityException;

    /**
     * Takes nested maps of byte arrays for credentials and a flat map for card profiles; unlike
     * the other rollover methods it declares no checked exception.
     */
    void rolloverTransactionCredentialsAndCardProfiles(HashMap<String, HashMap<String, byte[]>> rolloverCredentials,
            HashMap<String, byte[]> rolloverCardProfiles);
}
