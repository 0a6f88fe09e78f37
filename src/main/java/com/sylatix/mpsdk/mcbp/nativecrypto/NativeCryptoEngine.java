/*
 * Bridges the SDK's crypto interfaces to a JNI library: most operations unwrap typed
 * encrypted-data arguments into byte arrays, call a static native function, log values in hex, and
 * wrap the result in the matching typed container. Five key identifiers live in a private
 * SharedPreferences file. The constructor reads them and hands them to the native engine. Each
 * lazily built KeyLifeCycleManager commits its identifier back after rolloverComplete, and
 * wipeCryptoParameters removes all five. One instance implements all six interfaces, so every
 * facet shares the same preferences, logger and cached managers.
 */
package com.sylatix.mpsdk.mcbp.nativecrypto;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyLifeCycleManager;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletDataCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.CmsDPublicKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.IccKekEncryptedKey;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.TransportKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;

/**
 * Implements all six interfaces in one object, so the accessors at the end return this rather than
 * building separate objects. The instance methods only adapt types and log. The cryptographic work
 * happens in the static native method declared right after each wrapper.
 */
public class NativeCryptoEngine implements McbpCryptoServices, DatabaseCrypto, WalletDataCrypto, RemoteManagementCrypto,
        TransactionCrypto, DatabaseUpgradeCrypto {
    /**
     * Each lifecycle manager field stays null until its getter is first called, then holds the
     * anonymous instance built there. The getter returns that same object on later calls, so its
     * rollover flag persists from one call to the next.
     */
    private KeyLifeCycleManager mDatabaseStorageKeyLifeCycleManager;
    private KeyLifeCycleManager mDatabaseStorageMacKeyLifeCycleManager;
    private KeyLifeCycleManager mLocalDataDekLifeCycleManager;
    private KeyLifeCycleManager mRmKekLifeCycleManager;
    private KeyLifeCycleManager mWalletDekLifeCycleManager;
    /**
     * Preference keys for the five key identifiers. Each is read in the constructor with an
     * empty-string default, rewritten by the matching manager's rolloverComplete, and removed by
     * wipeCryptoParameters, so all three places must keep using the same constant.
     */
    private final String LOCAL_DEK_ID_PREF_KEY = "LOCAL_DEK_ID_PREF_KEY";
    private final String DATA_STORAGE_DEK_ID_PREF_KEY = "DATA_STORAGE_DEK_ID_PREF_KEY";
    private final String DATA_STORAGE_MAC_KEY_ID_PREF_KEY = "DATA_STORAGE_MAC_KEY_ID_PREF_KEY";
    private final String RM_KEK_KEY_ID_PREF_KEY = "RM_KEK_KEY_ID_PREF_KEY";
    private final String WALLET_DEK_ID_PREF_KEY = "WALLET_DEK_ID_PREF_KEY";
    /**
     * Logger tagged with this class name. Most methods bracket their work with beginLog and endLog
     * under the method's name and write intermediate values with debugLog.
     */
    private LogUtils mLogUtils;
    /**
     * Handle to the preferences file named WALLET_PREFERENCES. It is obtained once in the
     * constructor and later used by the rollover managers and wipeCryptoParameters to persist or
     * clear key identifiers.
     */
    private SharedPreferences mSharedPreferences;

    static {
        // Loads the JNI library when the class is initialized, so the native methods below can be
        // bound before any constructor runs. If the library cannot be found, System.loadLibrary
        // throws UnsatisfiedLinkError and the class cannot be initialized.
        System.loadLibrary("mcbpcryptoservice-jni");
    }

    /**
     * Restores the native engine's key selection from preferences: reads the five stored
     * identifiers, logs them, and passes them to initialize_engine. A GeneralSecurityException
     * from the native call propagates out of the constructor, so no instance exists if
     * initialization fails.
     */
    public NativeCryptoEngine(Context context) throws GeneralSecurityException {
        mLogUtils = LogUtils.getInstance("NATIVE CRYPTO |" + NativeCryptoEngine.class.getName());
        // MODE_PRIVATE limits the file to this app. The same file is later written by
        // rolloverComplete in each manager and cleared by wipeCryptoParameters.
        mSharedPreferences =
                context.getSharedPreferences("WALLET_PREFERENCES", Context.MODE_PRIVATE);
        // getString with a non-null default means an absent entry reaches the native call as an
        // empty string rather than null.
        String localDekId = mSharedPreferences.getString(LOCAL_DEK_ID_PREF_KEY, "");
        String dataStorageDekId = mSharedPreferences.getString(DATA_STORAGE_DEK_ID_PREF_KEY, "");
        String dataStorageMacKeyId =
                mSharedPreferences.getString(DATA_STORAGE_MAC_KEY_ID_PREF_KEY, "");
        String remoteManagementKekId = mSharedPreferences.getString(RM_KEK_KEY_ID_PREF_KEY, "");
        String walletDekId = mSharedPreferences.getString(WALLET_DEK_ID_PREF_KEY, "");
        mLogUtils.beginLog("initialize_engine");
        mLogUtils.debugLog("localDekId= " + localDekId);
        mLogUtils.debugLog("dataStorageDekId= " + dataStorageDekId);
        mLogUtils.debugLog("dataStorageMacKeyId= " + dataStorageMacKeyId);
        mLogUtils.debugLog("remoteManagementKekId= " + remoteManagementKekId);
        mLogUtils.debugLog("walletDekId= " + walletDekId);
        // Argument order must match the native signature: local, data storage, data storage MAC,
        // remote management, then wallet identifier. Swapping two strings would hand the native
        // engine the wrong identifier for a key.
        initialize_engine(
                localDekId,
                dataStorageDekId,
                dataStorageMacKeyId,
                remoteManagementKekId,
                walletDekId
        );
        mLogUtils.endLog("initialize_engine");
    }

    /**
     * Static, like every native method here, so it receives no reference to this object; nothing
     * it sets up is tied to a particular NativeCryptoEngine instance.
     */
    static native void initialize_engine(String localDekId, String dataStorageDekId,
                                         String dataStorageMacKeyId, String remoteManagementKekId, String walletDekId) throws GeneralSecurityException;

    /**
     * Encrypts without naming a key identifier, leaving the key choice to the native side. A
     * GeneralSecurityException is caught and turned into a null return, so callers must check for
     * null. The finally block makes endLog run on both the success and the failure path.
     */
    @Override
    public WalletDekEncryptedData encryptWalletData(byte[] dataToEncrypt) {
        mLogUtils.beginLog("encryptWalletData");
        try {
            WalletDekEncryptedData walletDekEncryptedData = new WalletDekEncryptedData(encrypt_wallet_data(dataToEncrypt));
            mLogUtils.debugLog("walletDekEncryptedData= " + Utils.fromByteArrayToHexString(walletDekEncryptedData.getEncryptedData()));
            return walletDekEncryptedData;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            mLogUtils.errorLog(e, "error in encryptWalletData");
            return null;
        } finally {
            mLogUtils.endLog("encryptWalletData");
        }
    }

    static native byte[] encrypt_wallet_data(byte[] dataToEncrypt) throws GeneralSecurityException;

    /**
     * Same as the one-argument form, but it names the key. The identifier bytes are decoded into a
     * String with the platform default charset before crossing to native code. That mirrors the
     * getBytes() calls the key managers use to produce identifiers, so an identifier from
     * getWalletDataEncryptionKeyManager().getCurrentKeyId() can be passed back here. Failure is
     * also reported as null, with endLog called separately in each branch.
     */
    @Override
    public WalletDekEncryptedData encryptWalletData(byte[] walletDataKeyId, byte[] dataToEncrypt) {
        mLogUtils.beginLog("encryptWalletData");
        mLogUtils.debugLog("walletDataKeyId= " + Utils.fromByteArrayToHexString(walletDataKeyId));
        try {
            WalletDekEncryptedData walletDekEncryptedData =
                    new WalletDekEncryptedData(encrypt_wallet_data_with_key(new String(walletDataKeyId), dataToEncrypt));
            mLogUtils.debugLog("walletDekEncryptedData= " + Utils.fromByteArrayToHexString(walletDekEncryptedData.getEncryptedData()));
            mLogUtils.endLog("encryptWalletData");
            return walletDekEncryptedData;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            mLogUtils.errorLog(e, "error in encryptWalletData");
            mLogUtils.endLog("encryptWalletData");
            return null;
        }
    }

    /**
     * Takes the identifier as a String, unlike the Java wrapper, which receives raw bytes.
     */
    static native byte[] encrypt_wallet_data_with_key(String walletDataKeyId, byte[] dataToEncrypt) throws GeneralSecurityException;

    /**
     * Unlike the wallet-data methods, this lets GeneralSecurityException propagate to the caller.
     * The result is wrapped as DstDekEncryptedData, the type unencryptStoredDataForUse accepts, so
     * a stored record goes in through this method and comes back out through that one.
     */
    @Override
    public DstDekEncryptedData encryptDataForStorage(byte[] plainData) throws GeneralSecurityException {
        mLogUtils.beginLog("encryptDataForStorage");
        DstDekEncryptedData dstDekEncryptedData = new DstDekEncryptedData(encrypt_data_with_data_storage_dek(plainData));
        mLogUtils.debugLog("dstDekEncryptedData= " + Utils.fromByteArrayToHexString(dstDekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("encryptDataForStorage");
        return dstDekEncryptedData;
    }

    static native byte[] encrypt_data_with_data_storage_dek(byte[] plainData) throws GeneralSecurityException;

    @Override
    public byte[] unencryptStoredDataForUse(DstDekEncryptedData dstDekEncryptedData) throws GeneralSecurityException {
        mLogUtils.beginLog("unencryptStoredDataForUse");
        mLogUtils.debugLog("dstDekEncryptedData= " + Utils.fromByteArrayToHexString(dstDekEncryptedData.getEncryptedData()));
        byte[] unencryptedData = unencrypt_data_storage_dek_encrypted_data(dstDekEncryptedData.getEncryptedData());
        mLogUtils.endLog("unencryptStoredDataForUse");
        return unencryptedData;
    }

    static native byte[] unencrypt_data_storage_dek_encrypted_data(byte[] storedEncryptedData) throws GeneralSecurityException;

    @Override
    public boolean isMacValid(byte[] encryptedData, byte[] computedMac) throws GeneralSecurityException {
        mLogUtils.beginLog("isMacValid");
        mLogUtils.debugLog("encryptedData= " + Utils.fromByteArrayToHexString(encryptedData));
        mLogUtils.debugLog("mac= " + Utils.fromByteArrayToHexString(computedMac));
        boolean isValidMac = is_mac_valid(encryptedData, computedMac);
        mLogUtils.debugLog("isValidMac= " + isValidMac);
        mLogUtils.endLog("isMacValid");
        return isValidMac;
    }

    /**
     * Declares no checked exception, so any GeneralSecurityException the wrapper advertises cannot
     * come from this call.
     */
    static native boolean is_mac_valid(byte[] encryptedData, byte[] computedMac);

    @Override
    public byte[] generateMac(byte[] encryptedData) throws GeneralSecurityException {
        mLogUtils.beginLog("generateMac");
        mLogUtils.debugLog("encryptedData= " + Utils.fromByteArrayToHexString(encryptedData));
        byte[] generatedMac = generate_mac(encryptedData);
        mLogUtils.debugLog("generatedMac= " + Utils.fromByteArrayToHexString(generatedMac));
        mLogUtils.endLog("generateMac");
        return generatedMac;
    }

    static native byte[] generate_mac(byte[] encryptedData);

    @Override
    public byte[] generateMac(byte[] dataStorageMacKeyId, byte[] encryptedData)
            throws GeneralSecurityException {
        mLogUtils.beginLog("generateMac");
        mLogUtils.debugLog("encryptedData= " + Utils.fromByteArrayToHexString(encryptedData));
        mLogUtils.debugLog("dataStorageMacKeyId= " + Utils.fromByteArrayToHexString(dataStorageMacKeyId));
        byte[] generatedMac = generate_mac_for_key_id(encryptedData, new String(dataStorageMacKeyId));
        mLogUtils.debugLog("generatedMac= " + Utils.fromByteArrayToHexString(generatedMac));
        mLogUtils.endLog("generateMac");
        return generatedMac;
    }

    static native byte[] generate_mac_for_key_id(byte[] encryptedData, String dataStorageMacKeyId);

    @Override
    public LocalDekEncryptedData encryptDataUsingLocalDekKey(byte[] plainData) throws GeneralSecurityException {
        mLogUtils.beginLog("encryptDataUsingLocalDekKey");
        LocalDekEncryptedData localDekEncryptedData = new LocalDekEncryptedData(encrypt_data_with_local_dek(plainData));
        mLogUtils.debugLog("localDekEncryptedData= " + Utils.fromByteArrayToHexString(localDekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("encryptDataUsingLocalDekKey");
        return localDekEncryptedData;
    }

    static native byte[] encrypt_data_with_local_dek(byte[] plainData) throws GeneralSecurityException;

    @Override
    public RMKekEncryptedData encryptDataUsingRemoteKekKey(byte[] plainData) throws GeneralSecurityException {
        mLogUtils.beginLog("encryptDataUsingRemoteKekKey");
        RMKekEncryptedData rmKekEncryptedData = new RMKekEncryptedData(encrypt_data_with_remote_kek(plainData));
        mLogUtils.debugLog("rmKekEncryptedData= " + Utils.fromByteArrayToHexString(rmKekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("encryptDataUsingRemoteKekKey");
        return rmKekEncryptedData;
    }

    static native byte[] encrypt_data_with_remote_kek(byte[] plainData) throws GeneralSecurityException;

    @Override
    public KeyLifeCycleManager getDatabaseStorageKeyManager() {
        mLogUtils.beginLog("getDatabaseStorageKeyManager");
        if (mDatabaseStorageKeyLifeCycleManager == null) {
            mDatabaseStorageKeyLifeCycleManager = new KeyLifeCycleManager() {
                // Records only that startRollover was called without a following rolloverComplete
                // or abandonRollover. None of the encryption methods in this class read it.
                private boolean mIsRolloverInProgress = false;

                @Override
                public byte[] getCurrentKeyId() {
                    mLogUtils.beginLog("getDatabaseStorageKeyManager");
                    byte[] currentDataStorageDekId = get_current_data_storage_dek_id().getBytes();
                    mLogUtils.debugLog("currentDataStorageDekId= " + Utils.fromByteArrayToHexString(currentDataStorageDekId));
                    mLogUtils.endLog("getDatabaseStorageKeyManager");
                    return currentDataStorageDekId;
                }

                @Override
                public byte[] startRollover() {
                    mLogUtils.beginLog("startRollover");
                    mIsRolloverInProgress = true;
                    byte[] alternateDataStorageDekId = get_alternate_data_storage_dek_id().getBytes();
                    mLogUtils.debugLog("alternateDataStorageDekId= " + Utils.fromByteArrayToHexString(alternateDataStorageDekId));
                    mLogUtils.endLog("startRollover");
                    return alternateDataStorageDekId;
                }

                @Override
                public void rolloverComplete() {
                    mLogUtils.beginLog("rolloverComplete");
                    mIsRolloverInProgress = false;
                    rollover_data_storage_dek();
                    mSharedPreferences.edit()
                            .putString(DATA_STORAGE_DEK_ID_PREF_KEY, get_current_data_storage_dek_id()).commit();
                    mLogUtils.endLog("rolloverComplete");
                }

                @Override
                public boolean isRolloverInProgress() {
                    return mIsRolloverInProgress;
                }

                @Override
                public void abandonRollover() {
                    mIsRolloverInProgress = false;
                }

                @Override
                public byte[] rolloverData(byte[] oldKeyId, byte[] newKeyId, byte[] oldData) throws GeneralSecurityException {
                    mLogUtils.beginLog("rolloverData");
                    mLogUtils.debugLog("currentKeyId= " + Utils.fromByteArrayToHexString(oldKeyId));
                    mLogUtils.debugLog("alternateKeyId= " + Utils.fromByteArrayToHexString(newKeyId));
                    mLogUtils.debugLog("dataEncryptedWithCurrentKey= " + Utils.fromByteArrayToHexString(oldData));
                    byte[] newData = rollover_data_storage_dek_encrypted_data(
                            new String(oldKeyId),
                            new String(newKeyId),
                            oldData);
                    mLogUtils.debugLog("data after rollover= " + Utils.fromByteArrayToHexString(newData));
                    mLogUtils.endLog("rolloverData");
                    return newData;
                }

                @Override
                public boolean wipeKey() {
                    return true;
                }
            };
        }
        mLogUtils.endLog("getDatabaseStorageKeyManager");
        return mDatabaseStorageKeyLifeCycleManager;
    }

    /**
     * The data-storage natives back the manager above: current and alternate identifiers as
     * Strings, a no-argument key switch, and per-record re-encryption between two named
     * identifiers.
     */
    static native String get_current_data_storage_dek_id();

    static native String get_alternate_data_storage_dek_id();

    static native void rollover_data_storage_dek();

    static native byte[] rollover_data_storage_dek_encrypted_data(String oldKeyId, String newKeyId, byte[] oldData);

    @Override
    public KeyLifeCycleManager getDatabaseStorageMacKeyManager() {
        mLogUtils.beginLog("getDatabaseStorageMacKeyManager");
        if (mDatabaseStorageMacKeyLifeCycleManager == null) {
            mDatabaseStorageMacKeyLifeCycleManager = new KeyLifeCycleManager() {
                // Separate from the flags in the other four managers, so each key's rollover is
                // tracked on its own.
                private boolean mRolloverInProgress = false;

                @Override
                public byte[] getCurrentKeyId() {
                    // Re-reads the identifier from native code on each call and encodes it with
                    // the default charset, as generateMac with a key id expects.
                    mLogUtils.beginLog("getCurrentKeyId");
                    byte[] currentDataStorageMacKeyId = get_current_data_storage_mac_key_id().getBytes();
                    mLogUtils.debugLog("current DataStorageMacKey= " + Utils.fromByteArrayToHexString(currentDataStorageMacKeyId));
                    mLogUtils.endLog("getCurrentKeyId");
                    return currentDataStorageMacKeyId;
                }

                @Override
                public byte[] startRollover() {
                    mLogUtils.beginLog("startRollover");
                    // The flag is set before the native lookup, so it is already true even if
                    // get_alternate_data_storage_mac_key_id throws.
                    mRolloverInProgress = true;
                    byte[] alternateDataStorageMacKeyId = get_alternate_data_storage_mac_key_id().getBytes();
                    mLogUtils.debugLog("alternate DataStorageMacKeyId= " + Utils.fromByteArrayToHexString(alternateDataStorageMacKeyId));
                    mLogUtils.endLog("startRollover");
                    return alternateDataStorageMacKeyId;
                }

                @Override
                public void rolloverComplete() {
                    mLogUtils.beginLog("rolloverComplete");
                    mRolloverInProgress = false;
                    rollover_data_storage_mac_key();
                    mSharedPreferences.edit()
                            .putString(DATA_STORAGE_MAC_KEY_ID_PREF_KEY, get_current_data_storage_mac_key_id()).commit();
                    mLogUtils.endLog("rolloverComplete");
                }

                @Override
                public boolean isRolloverInProgress() {
                    return mRolloverInProgress;
                }

                @Override
                public void abandonRollover() {
                    mRolloverInProgress = false;
                }

                @Override
                public byte[] rolloverData(byte[] oldKeyId, byte[] newKeyId, byte[] oldData) throws GeneralSecurityException {
                    mLogUtils.beginLog("rolloverData");
                    mLogUtils.errorLog("Not Implemented");
                    mLogUtils.endLog("rolloverData");
                    throw new UnsupportedOperationException("Not implemented");
                }

                @Override
                public boolean wipeKey() {
                    return false;
                }
            };
        }
        mLogUtils.endLog("getDatabaseStorageMacKeyManager");
        return mDatabaseStorageMacKeyLifeCycleManager;
    }

    static native String get_current_data_storage_mac_key_id();

    static native String get_alternate_data_storage_mac_key_id();

    static native void rollover_data_storage_mac_key();

    @Override
    public KeyLifeCycleManager getLocalDataEncryptionKeyManager() {
        mLogUtils.beginLog("getLocalDataEncryptionKeyManager");
        if (mLocalDataDekLifeCycleManager == null) {
            mLocalDataDekLifeCycleManager = new KeyLifeCycleManager() {
                private boolean mRolloverInProgress = false;

                @Override
                public byte[] getCurrentKeyId() {
                    mLogUtils.beginLog("getCurrentKeyId");
                    byte[] currentLocalDataDekId = get_current_local_data_dek_id().getBytes();
                    mLogUtils.debugLog("current localDataDekId= " + Utils.fromByteArrayToHexString(currentLocalDataDekId));
                    mLogUtils.endLog("getCurrentKeyId");
                    return currentLocalDataDekId;
                }

                @Override
                public byte[] startRollover() {
                    mLogUtils.beginLog("startRollover");
                    mRolloverInProgress = true;
                    byte[] alternateLocalDataDekId = get_alternate_local_data_dek_id().getBytes();
                    mLogUtils.debugLog("alternate localDataDekId= " + Utils.fromByteArrayToHexString(alternateLocalDataDekId));
                    mLogUtils.endLog("startRollover");
                    return alternateLocalDataDekId;
                }

                @Override
                public void rolloverComplete() {
                    mLogUtils.beginLog("rolloverComplete");
                    mRolloverInProgress = false;
                    rollover_local_dek();
                    mSharedPreferences.edit()
                            .putString(LOCAL_DEK_ID_PREF_KEY, get_current_local_data_dek_id()).commit();
                    mLogUtils.endLog("rolloverComplete");
                }

                @Override
                public boolean isRolloverInProgress() {
                    return mRolloverInProgress;
                }

                @Override
                public void abandonRollover() {
                    mRolloverInProgress = false;
                }

                @Override
                public byte[] rolloverData(byte[] oldKeyId, byte[] newKeyId, byte[] oldData) throws GeneralSecurityException {
                    mLogUtils.beginLog("rolloverData");
                    mLogUtils.debugLog("currentKeyId= " + Utils.fromByteArrayToHexString(oldKeyId));
                    mLogUtils.debugLog("alternateKeyId= " + Utils.fromByteArrayToHexString(newKeyId));
                    mLogUtils.debugLog("dataEncryptedWithCurrentKey= " + Utils.fromByteArrayToHexString(oldData));
                    byte[] newData = rollover_local_dek_encrypted_data(
                            new String(oldKeyId),
                            new String(newKeyId),
                            oldData);
                    mLogUtils.debugLog("data after roll over= " + Utils.fromByteArrayToHexString(newData));
                    mLogUtils.endLog("rolloverData");
                    return newData;
                }

                @Override
                public boolean wipeKey() {
                    return false;
                }
            };
        }
        mLogUtils.endLog("getLocalDataEncryptionKeyManager");
        return mLocalDataDekLifeCycleManager;
    }

    static native String get_current_local_data_dek_id();

    static native String get_alternate_local_data_dek_id();

    static native void rollover_local_dek();

    static native byte[] rollover_local_dek_encrypted_data(String oldKeyId, String newKeyId, byte[] oldData);

    @Override
    public KeyLifeCycleManager getRemoteManagementKeyEncryptionKeyManager() {
        mLogUtils.beginLog("getRemoteManagementKeyEncryptionKeyManager");
        if (mRmKekLifeCycleManager == null) {
            mRmKekLifeCycleManager = new KeyLifeCycleManager() {
                private boolean mRolloverInProgress = false;

                @Override
                public byte[] getCurrentKeyId() {
                    mLogUtils.beginLog("getCurrentKeyId");
                    byte[] currentRmKekKeyId = get_current_rm_kek_key_id().getBytes();
                    mLogUtils.debugLog("current rmKekKeyId= " + Utils.fromByteArrayToHexString(currentRmKekKeyId));
                    mLogUtils.endLog("getCurrentKeyId");
                    return currentRmKekKeyId;
                }

                @Override
                public byte[] startRollover() {
                    mLogUtils.beginLog("startRollover");
                    mRolloverInProgress = true;
                    byte[] alternateRmKekKeyId = get_alternate_rm_kek_key_id().getBytes();
                    mLogUtils.debugLog("alternate rmKekKeyId= " + Utils.fromByteArrayToHexString(alternateRmKekKeyId));
                    mLogUtils.endLog("startRollover");
                    return alternateRmKekKeyId;
                }

                @Override
                public void rolloverComplete() {
                    mLogUtils.beginLog("rolloverComplete");
                    mRolloverInProgress = false;
                    rollover_rm_kek_key();
                    mSharedPreferences.edit()
                            .putString(RM_KEK_KEY_ID_PREF_KEY, get_current_rm_kek_key_id()).commit();
                    mLogUtils.endLog("rolloverComplete");
                }

                @Override
                public boolean isRolloverInProgress() {
                    return mRolloverInProgress;
                }

                @Override
                public void abandonRollover() {
                    mRolloverInProgress = false;
                }

                @Override
                public byte[] rolloverData(byte[] oldKeyId, byte[] newKeyId, byte[] oldData) throws GeneralSecurityException {
                    mLogUtils.beginLog("rolloverData");
                    mLogUtils.debugLog("currentKeyId= " + Utils.fromByteArrayToHexString(oldKeyId));
                    mLogUtils.debugLog("alternateKeyId= " + Utils.fromByteArrayToHexString(newKeyId));
                    mLogUtils.debugLog("dataEncryptedWithCurrentKey= " + Utils.fromByteArrayToHexString(oldData));
                    byte[] newData = rollover_rm_kek_encrypted_data(
                            new String(oldKeyId),
                            new String(newKeyId),
                            oldData);
                    mLogUtils.debugLog("data after roll over= " + Utils.fromByteArrayToHexString(newData));
                    mLogUtils.endLog("rolloverData");
                    return newData;
                }

                @Override
                public boolean wipeKey() {
                    return false;
                }
            };
        }
        mLogUtils.endLog("getRemoteManagementKeyEncryptionKeyManager");
        return mRmKekLifeCycleManager;
    }

    static native String get_current_rm_kek_key_id();

    static native String get_alternate_rm_kek_key_id();

    static native void rollover_rm_kek_key();

    static native byte[] rollover_rm_kek_encrypted_data(String oldKeyId, String newKeyId, byte[] oldData);

    @Override
    public KeyLifeCycleManager getWalletDataEncryptionKeyManager() {
        mLogUtils.beginLog("getWalletDataEncryptionKeyManager");
        if (mWalletDekLifeCycleManager == null) {
            mWalletDekLifeCycleManager = new KeyLifeCycleManager() {
                private boolean mRolloverInProgress = false;

                @Override
                public byte[] getCurrentKeyId() {
                    mLogUtils.beginLog("getCurrentKeyId");
                    byte[] currentWalletDekId = get_current_wallet_dek_id().getBytes();
                    mLogUtils.debugLog("current walletDekId= " + Utils.fromByteArrayToHexString(currentWalletDekId));
                    mLogUtils.endLog("getCurrentKeyId");
                    return currentWalletDekId;
                }

                @Override
                public byte[] startRollover() {
                    mLogUtils.beginLog("startRollover");
                    mRolloverInProgress = true;
                    byte[] alternateWalletDekId = get_alternate_wallet_dek_id().getBytes();
                    mLogUtils.debugLog("alternate walletDekId= " + Utils.fromByteArrayToHexString(alternateWalletDekId));
                    mLogUtils.endLog("startRollover");
                    return alternateWalletDekId;
                }

                @Override
                public void rolloverComplete() {
                    mLogUtils.beginLog("rolloverComplete");
                    mRolloverInProgress = false;
                    rollover_wallet_dek();
                    mSharedPreferences.edit()
                            .putString(WALLET_DEK_ID_PREF_KEY, get_current_wallet_dek_id()).commit();
                    mLogUtils.endLog("rolloverComplete");
                }

                @Override
                public boolean isRolloverInProgress() {
                    return mRolloverInProgress;
                }

                @Override
                public void abandonRollover() {
                    mRolloverInProgress = false;
                }

                @Override
                public byte[] rolloverData(byte[] oldKeyId, byte[] newKeyId, byte[] oldData) throws GeneralSecurityException {
                    mLogUtils.beginLog("rolloverData");
                    mLogUtils.debugLog("currentKeyId= " + Utils.fromByteArrayToHexString(oldKeyId));
                    mLogUtils.debugLog("alternateKeyId= " + Utils.fromByteArrayToHexString(newKeyId));
                    mLogUtils.debugLog("dataEncryptedWithCurrentKey= " + Utils.fromByteArrayToHexString(oldData));
                    byte[] newData = rollover_wallet_dek_encrypted_data(
                            new String(oldKeyId),
                            new String(newKeyId),
                            oldData);
                    mLogUtils.debugLog("data after roll over= " + Utils.fromByteArrayToHexString(newData));
                    mLogUtils.endLog("rolloverData");
                    return newData;
                }

                @Override
                public boolean wipeKey() {
                    return false;
                }
            };
        }
        mLogUtils.endLog("getWalletDataEncryptionKeyManager");
        return mWalletDekLifeCycleManager;
    }

    /**
     * Wallet key natives used only by the manager above: identifier lookups, the key switch, and
     * per-record re-encryption.
     */
    static native String get_current_wallet_dek_id();

    static native String get_alternate_wallet_dek_id();

    static native void rollover_wallet_dek();

    static native byte[] rollover_wallet_dek_encrypted_data(String oldKeyId, String newKeyId, byte[] oldData);

    @Override
    public boolean wipeCryptoParameters() {
        mLogUtils.beginLog("wipeCryptoParameters");
        mSharedPreferences.edit().remove(LOCAL_DEK_ID_PREF_KEY).commit();
        mSharedPreferences.edit().remove(DATA_STORAGE_DEK_ID_PREF_KEY).commit();
        mSharedPreferences.edit().remove(DATA_STORAGE_MAC_KEY_ID_PREF_KEY).commit();
        mSharedPreferences.edit().remove(RM_KEK_KEY_ID_PREF_KEY).commit();
        mSharedPreferences.edit().remove(WALLET_DEK_ID_PREF_KEY).commit();
        mLogUtils.endLog("wipeCryptoParameters");
        return true;
    }

    @Override
    public int initIccKey(LocalDekEncryptedData encryptedIccKey) throws GeneralSecurityException {
        mLogUtils.beginLog("initIccKey");
        if (encryptedIccKey != null && encryptedIccKey.getEncryptedData() != null && encryptedIccKey.getEncryptedData().length != 0) {
            mLogUtils.debugLog("encryptedIccKey= " + Utils.fromByteArrayToHexString(encryptedIccKey.getEncryptedData()));
            mLogUtils.endLog("initIccKey");
            return init_icc_key(encryptedIccKey.getEncryptedData());
        }
        throw new GeneralSecurityException("Icc key components not present");
    }

    static native int init_icc_key(byte[] encryptedIccKey);

    @Override
    public LocalDekEncryptedData deriveSessionKeyFromSingleUseKey(PinDataProvider pinDataProvider,
                                                                  LocalDekEncryptedData encryptedSingleUseKey) throws GeneralSecurityException {
        mLogUtils.beginLog("deriveSessionKeyFromSingleUseKey");
        mLogUtils.debugLog("encryptedCurrentPin= " + Utils.fromByteArrayToHexString(pinDataProvider.getEncryptedCurrentPin().getEncryptedData()));
        mLogUtils.debugLog("encryptedSingleUseKey= " + Utils.fromByteArrayToHexString(encryptedSingleUseKey.getEncryptedData()));
        LocalDekEncryptedData localDekEncryptedData =
                new LocalDekEncryptedData(derive_session_key_from_single_use_key(
                        encryptedSingleUseKey.getEncryptedData(),
                        pinDataProvider.getEncryptedCurrentPin().getEncryptedData()));
        mLogUtils.debugLog("derived SessionKeyFromSingleUseKey= " + Utils.fromByteArrayToHexString(localDekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("deriveSessionKeyFromSingleUseKey");
        return localDekEncryptedData;
    }

    static native byte[] derive_session_key_from_single_use_key(byte[] encryptedSingleUseKey, byte[] encryptedCurrentPin) throws GeneralSecurityException;

    @Override
    public LocalDekEncryptedData encryptSessionKey(byte[] sessionKey) {
        mLogUtils.beginLog("encryptSessionKey");
        try {
            LocalDekEncryptedData localDekEncryptedData = new LocalDekEncryptedData(encrypt_session_key(sessionKey));
            mLogUtils.debugLog("encrypted SessionKey= " + Utils.fromByteArrayToHexString(localDekEncryptedData.getEncryptedData()));
            return localDekEncryptedData;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            mLogUtils.errorLog(e, "error in encryptSessionKey");
            return null;
        } finally {
            mLogUtils.endLog("encryptSessionKey");
        }
    }

    static native byte[] encrypt_session_key(byte[] sessionKey) throws GeneralSecurityException;

    @Override
    public TransactionCryptograms buildGenerateAcCryptograms(byte[] cdol, LocalDekEncryptedData encryptedUmdSessionKey, LocalDekEncryptedData encryptedMdSessionKey) throws GeneralSecurityException {
        mLogUtils.beginLog("buildGenerateAcCryptograms");
        mLogUtils.debugLog("cryptogramInput= " + Utils.fromByteArrayToHexString(cdol));
        mLogUtils.debugLog("encryptedUmdSessionKey= " + Utils.fromByteArrayToHexString(encryptedUmdSessionKey.getEncryptedData()));
        mLogUtils.debugLog("encryptedMdSessionKey= " + Utils.fromByteArrayToHexString(encryptedMdSessionKey.getEncryptedData()));
        TransactionCryptograms transactionCryptograms = extractTransactionCryptograms(
                generate_ac(cdol, encryptedUmdSessionKey.getEncryptedData(), encryptedMdSessionKey.getEncryptedData())
        );
        mLogUtils.debugLog("UmdCryptogram= " + Utils.fromByteArrayToHexString(transactionCryptograms.getUmdCryptogram()));
        mLogUtils.debugLog("MdCryptogram= " + Utils.fromByteArrayToHexString(transactionCryptograms.getMdCryptogram()));
        mLogUtils.endLog("buildGenerateAcCryptograms");
        return transactionCryptograms;
    }

    /**
     * Native argument order matches the Java parameters: cdol, then the Umd session key, then the
     * Md session key.
     */
    static native byte[] generate_ac(byte[] cdol, byte[] encryptedUmdSessionKey, byte[] encryptedMdSessionKey) throws GeneralSecurityException;

    @Override
    public TransactionCryptograms buildComputeCcCryptograms(byte[] cdol, LocalDekEncryptedData encryptedContactlessUmdSessionKey, LocalDekEncryptedData encryptedContactlessMdSessionKey) throws GeneralSecurityException {
        mLogUtils.beginLog("buildComputeCcCryptograms");
        mLogUtils.debugLog("cryptogramInput= " + Utils.fromByteArrayToHexString(cdol));
        mLogUtils.debugLog("encryptedContactlessUmdSessionKey= " + Utils.fromByteArrayToHexString(encryptedContactlessUmdSessionKey.getEncryptedData()));
        mLogUtils.debugLog("encryptedContactlessMdSessionKey= " + Utils.fromByteArrayToHexString(encryptedContactlessMdSessionKey.getEncryptedData()));
        TransactionCryptograms transactionCryptograms = extractTransactionCryptograms(
                compute_cc(cdol, encryptedContactlessUmdSessionKey.getEncryptedData(), encryptedContactlessMdSessionKey.getEncryptedData())
        );
        mLogUtils.debugLog("UmdCryptogram= " + Utils.fromByteArrayToHexString(transactionCryptograms.getUmdCryptogram()));
        mLogUtils.debugLog("MdCryptogram= " + Utils.fromByteArrayToHexString(transactionCryptograms.getMdCryptogram()));
        mLogUtils.endLog("buildComputeCcCryptograms");
        return transactionCryptograms;
    }

    static native byte[] compute_cc(byte[] cdol, byte[] encryptedContactlessUmdSessionKey, byte[] encryptedContactlessMdSessionKey) throws GeneralSecurityException;

    /**
     * Splits the native output at its midpoint. For a 16-byte array, breakIndex is 8: bytes 0 to 7
     * become the first cryptogram and bytes 8 to 15 the second. With an odd length such as 17,
     * integer division also gives 8, and byte 16 goes into neither half. A null array throws
     * NullPointerException on the length read.
     */
    private TransactionCryptograms extractTransactionCryptograms(byte[] cryptograms) {
        int breakIndex = cryptograms.length / 2;
        byte[] umdCryptogram = new byte[breakIndex];
        byte[] mdCryptogram = new byte[breakIndex];
        System.arraycopy(cryptograms, 0, umdCryptogram, 0, breakIndex);
        System.arraycopy(cryptograms, breakIndex, mdCryptogram, 0, breakIndex);
        // Zeroes the combined array after both halves are copied out, so the buffer returned by
        // native code no longer holds the cryptograms. It must stay after both arraycopy calls, or
        // the copies would be all zeros.
        clearByteArray(cryptograms);
        // The anonymous result captures the two effectively final arrays and returns those same
        // arrays on every call. A caller that modifies one therefore changes what later callers
        // see.
        TransactionCryptograms transactionCryptograms = new TransactionCryptograms() {
            @Override
            public byte[] getUmdCryptogram() {
                return umdCryptogram;
            }

            @Override
            public byte[] getMdCryptogram() {
                return mdCryptogram;
            }
        };
        return transactionCryptograms;
    }

    @Override
    public byte[] buildSignedDynamicApplicationData(byte[] ddaHeader, byte[] ddaTrailer, byte[] udol, byte[] natc,
                                                    LocalDekEncryptedData encryptedIdn) throws GeneralSecurityException {
        mLogUtils.beginLog("buildSignedDynamicApplicationData");
        mLogUtils.debugLog("ddaHeader= " + Utils.fromByteArrayToHexString(ddaHeader));
        mLogUtils.debugLog("ddaTrailer= " + Utils.fromByteArrayToHexString(ddaTrailer));
        mLogUtils.debugLog("dadHeader= " + Utils.fromByteArrayToHexString(udol));
        mLogUtils.debugLog("applicationData= " + Utils.fromByteArrayToHexString(natc));
        mLogUtils.debugLog("encryptedIdn= " + Utils.fromByteArrayToHexString(encryptedIdn.getEncryptedData()));
        byte[] signedDynamicApplicationData = build_signed_dynamic_application_data(ddaHeader, ddaTrailer, udol, natc, encryptedIdn.getEncryptedData());
        // Hex text for this log line comes from ByteArray rather than Utils; the string is used
        // only by the debug log.
        String bytes = ByteArray.of(signedDynamicApplicationData).toHexString();
        mLogUtils.debugLog("signedDynamicApplicationData= " + bytes);
        mLogUtils.endLog("buildSignedDynamicApplicationData");
        return signedDynamicApplicationData;
    }

    static native byte[] build_signed_dynamic_application_data(byte[] ddaHeader, byte[] ddaTrailer, byte[] udol, byte[] natc, byte[] encryptedIdn);

    @Override
    public RMKekEncryptedData generateEncryptedRgk() throws GeneralSecurityException {
        mLogUtils.beginLog("generateEncryptedRgk");
        RMKekEncryptedData rmKekEncryptedData = new RMKekEncryptedData(generate_random_generated_key());
        mLogUtils.debugLog("rmKekEncryptedData= " + Utils.fromByteArrayToHexString(rmKekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("generateEncryptedRgk");
        return rmKekEncryptedData;
    }

    static native byte[] generate_random_generated_key() throws GeneralSecurityException;

    @Override
    public CmsDPublicKeyEncryptedData createSignedRgk(RMKekEncryptedData rgk, byte[] cmsdPublicKey) throws GeneralSecurityException {
        mLogUtils.beginLog("createSignedRgk");
        mLogUtils.debugLog("encryptedRgk= " + Utils.fromByteArrayToHexString(rgk.getEncryptedData()));
        mLogUtils.debugLog("cmsdPublicKey= " + Utils.fromByteArrayToHexString(cmsdPublicKey));
        CmsDPublicKeyEncryptedData cmsDPublicKeyEncryptedData = new CmsDPublicKeyEncryptedData(
                create_signed_rgk(rgk.getEncryptedData(), cmsdPublicKey)
        );
        mLogUtils.debugLog("cmsDPublicKeyEncryptedData= " + Utils.fromByteArrayToHexString(cmsDPublicKeyEncryptedData.getEncryptedData()));
        mLogUtils.endLog("createSignedRgk");
        return cmsDPublicKeyEncryptedData;
    }

    static native byte[] create_signed_rgk(byte[] encryptedRgk, byte[] cmsdPublicKey) throws GeneralSecurityException;

    @Override
    public RMKekEncryptedData exchangeRgkForRmKek(RMKekEncryptedData encryptedRgk, RgkEncryptedData rgkEncryptedRmKek) throws GeneralSecurityException {
        mLogUtils.beginLog("exchangeRgkForRmKek");
        mLogUtils.debugLog("encryptedRgk= " + Utils.fromByteArrayToHexString(encryptedRgk.getEncryptedData()));
        mLogUtils.debugLog("rgkEncryptedData= " + Utils.fromByteArrayToHexString(rgkEncryptedRmKek.getEncryptedData()));
        RMKekEncryptedData rmKekEncryptedData = new RMKekEncryptedData(exchange_rgk_for_remote_kek(encryptedRgk.getEncryptedData(), rgkEncryptedRmKek.getEncryptedData()));
        mLogUtils.debugLog("rmKekEncryptedData= " + Utils.fromByteArrayToHexString(rmKekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("exchangeRgkForRmKek");
        return rmKekEncryptedData;
    }

    static native byte[] exchange_rgk_for_remote_kek(byte[] encryptedRgk, byte[] rgkEncryptedData);

    @Override
    public byte[] decryptPushedRemoteData(RMKekEncryptedData encryptedTransportKey, RMKekEncryptedData encryptedMacKey, byte[] encryptedResponseData) throws GeneralSecurityException {
        mLogUtils.beginLog("decryptPushedRemoteData");
        mLogUtils.debugLog("encryptedTransportKey= " + Utils.fromByteArrayToHexString(encryptedTransportKey.getEncryptedData()));
        mLogUtils.debugLog("encryptedPushedRemoteData= " + Utils.fromByteArrayToHexString(encryptedResponseData));
        byte[] decryptedPushedRemoteData = decrypt_pushed_remote_data(encryptedResponseData, encryptedMacKey.getEncryptedData(), encryptedTransportKey.getEncryptedData());
        mLogUtils.endLog("decryptPushedRemoteData");
        return decryptedPushedRemoteData;
    }

    static native byte[] decrypt_pushed_remote_data(byte[] encryptedResponseData, byte[] encryptedMacKey, byte[] encryptedTransportKey) throws GeneralSecurityException;

    @Override
    public byte[] calculateAuthenticationCode(SessionData sessionData, byte[] mobileKeySetId, WalletIdentificationDataProvider
            walletIdentificationDataProvider) throws GeneralSecurityException {
        mLogUtils.beginLog("calculateAuthenticationCode");
        mLogUtils.debugLog("sessionData= " + Utils.fromByteArrayToHexString(sessionData.getSessionCode()));
        mLogUtils.debugLog("mobileKeySetId= " + Utils.fromByteArrayToHexString(mobileKeySetId));
        mLogUtils.debugLog("encryptedDeviceFingerPrint= " + Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getEncryptedDeviceFingerPrint().getEncryptedData()));
        byte[] authenticationCode = calculate_authentication_code(mobileKeySetId, walletIdentificationDataProvider.getEncryptedDeviceFingerPrint().getEncryptedData(), sessionData.getSessionCode());
        mLogUtils.debugLog("calculated AuthenticationCode= " + Utils.fromByteArrayToHexString(authenticationCode));
        mLogUtils.endLog("calculateAuthenticationCode");
        return authenticationCode;
    }

    static native byte[] calculate_authentication_code(byte[] mobileKeySetId, byte[] encryptedDeviceFingerPrint, byte[] sessionCode) throws GeneralSecurityException;

    @Override
    public LocalDekEncryptedData exchangeIccKekForLocalDek(DekEncryptedData encryptedIccKek, RMKekEncryptedData clientKeyEncryptionKey,
                                                           IccKekEncryptedKey encryptedIccKeyComponents) throws GeneralSecurityException {
        mLogUtils.beginLog("exchangeIccKekForLocalDek");
        mLogUtils.debugLog("dekEncryptedIccKek= " + Utils.fromByteArrayToHexString(encryptedIccKek.getEncryptedData()));
        mLogUtils.debugLog("remoteManagementKekEncryptedDekKey= " + Utils.fromByteArrayToHexString(clientKeyEncryptionKey.getEncryptedData()));
        LocalDekEncryptedData localDekEncryptedData =
                new LocalDekEncryptedData(exchange_icc_kek_for_local_dek(
                        encryptedIccKek.getEncryptedData(),
                        clientKeyEncryptionKey.getEncryptedData(),
                        encryptedIccKeyComponents.getU().getEncryptedData(),
                        encryptedIccKeyComponents.getP().getEncryptedData(),
                        encryptedIccKeyComponents.getQ().getEncryptedData(),
                        encryptedIccKeyComponents.getDp().getEncryptedData(),
                        encryptedIccKeyComponents.getDq().getEncryptedData()));
        mLogUtils.debugLog("exchanged data= " + Utils.fromByteArrayToHexString(localDekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("exchangeIccKekForLocalDek");
        return localDekEncryptedData;
    }

    static native byte[] exchange_icc_kek_for_local_dek(byte[] encryptedIccKek, byte[] encryptedDekKey, byte[] encryptedIccKeyU, byte[] encryptedIccKeyP,
                                                        byte[] encryptedIccKeyQ, byte[] encryptedIccKeyDp, byte[] encryptedIccKeyDq);

    @Override
    public LocalDekEncryptedData exchangeDekForLocalDek(DekEncryptedData dataEncryptedWithDek,
                                                        RMKekEncryptedData encryptedDekKey) throws GeneralSecurityException {
        mLogUtils.beginLog("exchangeDekForLocalDek");
        mLogUtils.debugLog("dekEncryptedData= " + Utils.fromByteArrayToHexString(dataEncryptedWithDek.getEncryptedData()));
        mLogUtils.debugLog("encryptedDekKey= " + Utils.fromByteArrayToHexString(encryptedDekKey.getEncryptedData()));
        LocalDekEncryptedData localDekEncryptedData =
                new LocalDekEncryptedData(exchange_dek_for_local_dek(
                        dataEncryptedWithDek.getEncryptedData(),
                        encryptedDekKey.getEncryptedData()));
        mLogUtils.debugLog("exchanged data= " + Utils.fromByteArrayToHexString(localDekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("exchangeDekForLocalDek");
        return localDekEncryptedData;
    }

    static native byte[] exchange_dek_for_local_dek(byte[] dekEncryptedData, byte[] encryptedDekKey);

    @Override
    public DekEncryptedData encryptPinBlockWithDek(RMKekEncryptedData encryptedDekKey, WalletIdentificationDataProvider
            walletIdentificationDataProvider, WalletDekEncryptedData singleUseKey) throws GeneralSecurityException {
        mLogUtils.beginLog("encryptPinBlockWithDek");
        mLogUtils.debugLog("encryptedDekKey= " + Utils.fromByteArrayToHexString(encryptedDekKey.getEncryptedData()));
        mLogUtils.debugLog("encrypted PaymentAppInstanceId= " + Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getPaymentAppInstanceId()));
        mLogUtils.debugLog("walletDekEncryptedData Pin= " + Utils.fromByteArrayToHexString(singleUseKey.getEncryptedData()));
        DekEncryptedData dekEncryptedData =
                new DekEncryptedData(encrypt_pin_block_with_dek(
                        encryptedDekKey.getEncryptedData(),
                        walletIdentificationDataProvider.getPaymentAppInstanceId(),
                        singleUseKey.getEncryptedData()));
        mLogUtils.debugLog("dekEncryptedData Pin= " + Utils.fromByteArrayToHexString(dekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("encryptPinBlockWithDek");
        return dekEncryptedData;
    }

    static native byte[] encrypt_pin_block_with_dek(byte[] encryptedDekKey, byte[] paymentAppInstanceId, byte[] walletDekEncryptedData);

    @Override
    public RgkEncryptedData encryptPinBlockWithRgk(RMKekEncryptedData encryptedRgk, WalletIdentificationDataProvider
            walletIdentificationDataProvider, WalletDekEncryptedData singleUseKey) throws GeneralSecurityException {
        mLogUtils.beginLog("encryptPinBlockWithRgk");
        mLogUtils.debugLog("encryptedRgk= " + Utils.fromByteArrayToHexString(encryptedRgk.getEncryptedData()));
        mLogUtils.debugLog("PaymentAppInstanceId= " + Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getPaymentAppInstanceId()));
        mLogUtils.debugLog("walletDekEncryptedData= " + Utils.fromByteArrayToHexString(singleUseKey.getEncryptedData()));
        RgkEncryptedData rgkEncryptedData =
                new RgkEncryptedData(encrypt_pin_block_with_rgk(
                        encryptedRgk.getEncryptedData(),
                        walletIdentificationDataProvider.getPaymentAppInstanceId(),
                        singleUseKey.getEncryptedData()));
        mLogUtils.debugLog("encrypted PinBlockWithRgk= " + Utils.fromByteArrayToHexString(rgkEncryptedData.getEncryptedData()));
        mLogUtils.endLog("encryptPinBlockWithRgk");
        return rgkEncryptedData;
    }

    static native byte[] encrypt_pin_block_with_rgk(byte[] encryptedRgk, byte[] paymentAppInstanceId, byte[] walletDekEncryptedData);

    @Override
    public LocalDekEncryptedData getLocalDekEncryptedIdn(RMKekEncryptedData encryptedDekKey,
                                                         DekEncryptedData dekEncryptedIdn) throws GeneralSecurityException {
        mLogUtils.beginLog("getLocalDekEncryptedIdn");
        mLogUtils.debugLog("encryptedDekKey= " + Utils.fromByteArrayToHexString(encryptedDekKey.getEncryptedData()));
        mLogUtils.debugLog("encryptedIdn= " + Utils.fromByteArrayToHexString(dekEncryptedIdn.getEncryptedData()));
        LocalDekEncryptedData localDekEncryptedData =
                new LocalDekEncryptedData(get_local_dek_encrypted_idn(
                        encryptedDekKey.getEncryptedData(),
                        dekEncryptedIdn.getEncryptedData()));
        mLogUtils.debugLog("LocalDekEncryptedIdn= " + Utils.fromByteArrayToHexString(localDekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("getLocalDekEncryptedIdn");
        return localDekEncryptedData;
    }

    static native byte[] get_local_dek_encrypted_idn(byte[] encryptedDekKey, byte[] encryptedIdn) throws GeneralSecurityException;

    @Override
    public TransportKeyEncryptedData buildRemoteServiceRequest(RMKekEncryptedData encryptedTransportKey, RMKekEncryptedData encryptedMacKey,
                                                               byte[] serviceRequestData, WalletIdentificationDataProvider walletIdentificationDataProvider,
                                                               SessionData sessionData, int transportProtocolVersion) throws GeneralSecurityException {
        mLogUtils.beginLog("buildRemoteServiceRequest");
        mLogUtils.debugLog("encryptedTransportKey= " + Utils.fromByteArrayToHexString(encryptedTransportKey.getEncryptedData()));
        mLogUtils.debugLog("encryptedMacKey= " + Utils.fromByteArrayToHexString(encryptedMacKey.getEncryptedData()));
        mLogUtils.debugLog("serviceRequestData= " + Utils.fromByteArrayToHexString(serviceRequestData));
        mLogUtils.debugLog("sessionData= " + Utils.fromByteArrayToHexString(sessionData.getSessionCode()));
        TransportKeyEncryptedData transportKeyEncryptedData =
                new TransportKeyEncryptedData(build_service_request(
                        serviceRequestData,
                        encryptedMacKey.getEncryptedData(),
                        encryptedTransportKey.getEncryptedData(),
                        sessionData.getSessionCode(),
                        transportProtocolVersion));
        mLogUtils.debugLog("encrypted RemoteServiceRequest= " + Utils.fromByteArrayToHexString(transportKeyEncryptedData.getEncryptedData()));
        mLogUtils.endLog("buildRemoteServiceRequest");
        return transportKeyEncryptedData;
    }

    static native byte[] build_service_request(byte[] serviceRequestData, byte[] encryptedMacKey, byte[] encryptedTransportKey,
                                               byte[] sessionCode, int transportProtocolVersion) throws GeneralSecurityException;

    @Override
    public byte[] decryptRemoteServiceResponse(RMKekEncryptedData encryptedTransportKey, RMKekEncryptedData encryptedMacKey,
                                               TransportKeyEncryptedData encryptedResponseData, SessionData sessionData) throws GeneralSecurityException {
        mLogUtils.beginLog("decryptRemoteServiceResponse");
        mLogUtils.debugLog("encryptedTransportKey= " + Utils.fromByteArrayToHexString(encryptedTransportKey.getEncryptedData()));
        mLogUtils.debugLog("encryptedMacKey= " + Utils.fromByteArrayToHexString(encryptedMacKey.getEncryptedData()));
        mLogUtils.debugLog("encryptedResponseData= " + Utils.fromByteArrayToHexString(encryptedResponseData.getEncryptedData()));
        byte[] decryptedResponseData = decrypt_service_response(encryptedResponseData.getEncryptedData(), encryptedMacKey.getEncryptedData(),
                encryptedTransportKey.getEncryptedData(), sessionData.getSessionCode());
        mLogUtils.endLog("decryptRemoteServiceResponse");
        return decryptedResponseData;
    }

    static native byte[] decrypt_service_response(byte[] encryptedResponseData, byte[] encryptedMacKey,
                                                  byte[] encryptedTransportKey, byte[] sessionCode) throws GeneralSecurityException;

    @Override
    public byte[] sha1(byte[] data) {
        mLogUtils.beginLog("sha1");
        mLogUtils.debugLog("dataToHash= " + Utils.fromByteArrayToHexString(data));
        byte[] sha1Hash = sha_1(data);
        mLogUtils.debugLog("sha1= " + Utils.fromByteArrayToHexString(sha1Hash));
        mLogUtils.endLog("sha1");
        return sha1Hash;
    }

    static native byte[] sha_1(byte[] dataToHash);

    @Override
    public byte[] sha256(byte[] data) {
        mLogUtils.beginLog("sha_256");
        mLogUtils.debugLog("dataToHash= " + Utils.fromByteArrayToHexString(data));
        byte[] sha256Hash = sha_256(data);
        mLogUtils.debugLog("sha1= " + Utils.fromByteArrayToHexString(sha256Hash));
        mLogUtils.endLog("sha_256");
        return sha256Hash;
    }

    static native byte[] sha_256(byte[] dataToHash);

    /**
     * Zeroes the array in place, so the caller's reference keeps its length but no longer holds
     * the data; a null array is ignored. Package-private, and called here by
     * extractTransactionCryptograms.
     */
    void clearByteArray(byte[] byteArray) {
        mLogUtils.beginLog("clearByteArray");
        if (byteArray == null) {
            return;
        }
        int size = byteArray.length;
        for (int i = 0; i < size; i++) {
            byteArray[i] = 0;
        }
        mLogUtils.endLog("clearByteArray");
    }

    @Override
    public DatabaseCrypto getDatabaseCrypto() {
        return this;
    }

    @Override
    public DatabaseUpgradeCrypto getDatabaseUpgradeCrypto() {
        return this;
    }

    @Override
    public RemoteManagementCrypto getRemoteManagementCrypto() {
        return this;
    }

    @Override
    public TransactionCrypto getTransactionCrypto() {
        return this;
    }

    @Override
    public WalletDataCrypto getWalletDataCrypto() {
        return this;
    }
}
