/*
 * Supplies the Android Keystore backed symmetric operations for the base crypto engine: AES keys
 * used in CTR mode without padding for encryption, and HmacSHA512 keys for MACs. Keys are looked
 * up in the keystore by key id, created when absent, and cached in the inherited key map. Each
 * encryption key also gets a cipher object in the cipher map, and encryptData and unencryptData
 * delegate to it. So generateKey must run for an id before encryption or decryption with it, and
 * generateMacKey must run before macData.
 */
package com.sylatix.mpsdk.mcbp.androidcrypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SymmetricCryptoEngine extends McbpCryptoEngine {
    /**
     * Used both as the algorithm of the imported MAC key and for the Mac instance, so the key and
     * the MAC computation stay on the same algorithm.
     */
    private final String MAC_ALGORITHM = "HmacSHA512";
    private final String PREF_IV = "IV";

    LogUtils mLogUtils = LogUtils.getInstance("ANDROID_CRYPTO | " + SymmetricCryptoEngine.class.getName());

    public SymmetricCryptoEngine (Context context) throws GeneralSecurityException, IOException {
        super(context);
        initializeSymmetricEngine();
    }

    private void initializeSymmetricEngine () throws GeneralSecurityException {
        super.initialize();
    }

    @Override
    boolean wipeSpecificCryptoParameters () {
        // Wipes each cached cipher but leaves the cipher and key maps populated; the method
        // returns true in every case.
        for (Map.Entry<String, McbpCryptoEngineCipher> entry : mCiphers.entrySet()) {
            entry.getValue().wipe();
        }
        return true;
    }

    @Override
    void generateKey (final String keystoreAlias, final String keyId) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        mLogUtils.beginLog("generateKey");
        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keystoreAlias, keyId);

        try {
            // An existing keystore entry for this id is reused, so repeated calls keep the same
            // key instead of replacing one that data may already be encrypted under.
            SecretKey sKey = getKey(keystoreAlias, keyId);

            if (sKey == null) {
                KeyGenerator keyGenerator;
                keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                // The keystore alias is keyId, not keystoreAlias; turning off randomized
                // encryption lets the caller supply its own IV, which the keystore would otherwise
                // reject for encryption.
                keyGenerator.init(new android.security.keystore.KeyGenParameterSpec.Builder(keyId, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CTR)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false)
                        .build());
                keyGenerator.generateKey();

                // The generator's return value is discarded and the key is read back from the
                // keystore by id, so both branches end with a keystore lookup.
                sKey = getKey(keystoreAlias, keyId);
            }

            mKeys.put(keyId, sKey);

            // A new cipher is built on every call, replacing any earlier cipher cached for this
            // id.
            mCiphers.put(keyId, new McbpCryptoEngineCipher(sKey, keyId, mSharedPreferences));
        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Unable to generate key for keyId " + keyId, e);
        } finally {
            mLogUtils.endLog("generateKey");
        }
    }

    @Override
    void generateMacKey (final String keystoreAlias, final String keyId) throws GeneralSecurityException {
        mLogUtils.beginLog("generateMacKey");
        mLogUtils.debugLog("keyStoreAlias %s and keyId %s", keystoreAlias, keyId);

        SecretKey sKey = getKey(keystoreAlias, keyId);

        if (sKey == null) {
            // On first creation the MAC key is 16 bytes from getRandom, imported into the keystore
            // for signing only; the in-memory SecretKeySpec is what gets cached, while later calls
            // cache the key returned by the keystore.
            sKey = new SecretKeySpec(getRandom(16), MAC_ALGORITHM);
            KeyStore.SecretKeyEntry kse = new KeyStore.SecretKeyEntry(sKey);
            final KeyProtection keyProtection = new KeyProtection.Builder(KeyProperties.PURPOSE_SIGN).build();
            mKeyStore.setEntry(keyId, kse, keyProtection);
        }

        mKeys.put(keyId, sKey);

        mLogUtils.endLog("generateMacKey");
    }

    @Override
    SecretKey getKey (final String keyStoreAlias, final String keyId) throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException {
        mLogUtils.beginLog("getKey");
        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keyStoreAlias, keyId);
        mLogUtils.endLog("getKey");
        // The lookup uses keyId alone with no password; KeyStore.getKey returns null when no entry
        // exists, which is what makes the generate methods create a key.
        return (SecretKey) mKeyStore.getKey(keyId, null);
    }

    @Override
    void deleteKey (final String keyId) throws KeyStoreException {
        mLogUtils.beginLog("deleteKey");
        mLogUtils.debugLog("keyId %s", keyId);
        // A null id is a no-op; otherwise both the keystore entry and the cached key are removed.
        if (keyId != null) {
            mKeyStore.deleteEntry(keyId);
            mKeys.remove(keyId);
        }
        mLogUtils.endLog("getKey");
    }


    @Override
    byte[] macData (final String keyStoreAlias, final String keyId, final byte[] dataToMac) throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, InvalidKeyException {
        mLogUtils.beginLog("macData");
        mLogUtils.debugLog("keyStoreAlias %s and keyId  %s", keyStoreAlias, keyId);
        mLogUtils.debugLog("dataToMac= " + Utils.fromByteArrayToHexString(dataToMac));
        // Reads only the cached key, so generateMacKey must have run for this id in this engine
        // instance.
        SecretKey secretKey = mKeys.get(keyId);
        Mac mac = Mac.getInstance(MAC_ALGORITHM);
        mac.init(secretKey);
        // HmacSHA512 always yields a 64-byte digest, whatever the input length.
        byte[] digest = mac.doFinal(dataToMac);

        mLogUtils.debugLog("macData Result: %s", Utils.fromByteArrayToHexString(digest));
        mLogUtils.endLog("macData");

        return digest;
    }

    @Override
    byte[] encryptData (final String keyStoreAlias, final String keyId, final byte[] dataToEncrypt) {
        mLogUtils.beginLog("macData");
        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keyStoreAlias, keyId);

        byte[] result;
        try {
            mLogUtils.debugLog("PERF McbpCipher.encrypt()\t\tb\t%s", System.currentTimeMillis());
            // A GeneralSecurityException from the cipher makes the method return null instead of
            // throwing. An id with no cipher from generateKey fails with a NullPointerException,
            // which is not caught.
            result = mCiphers.get(keyId).encrypt(dataToEncrypt);
            mLogUtils.debugLog("PERF McbpCipher.encrypt()\t\te\t%s", System.currentTimeMillis());

            mLogUtils.debugLog("encryptedData", Utils.fromByteArrayToHexString(result));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            mLogUtils.errorLog(e, "error in macdata");
            return null;
        } finally {
            mLogUtils.endLog("macData");
        }
        return result;
    }

    @Override
    byte[] unencryptData (final String keyStoreAlias, final String keyId, final byte[] dataToUnencrypt) {
        mLogUtils.beginLog("unencryptData");
        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keyStoreAlias, keyId);
        mLogUtils.debugLog("encryptedData", Utils.fromByteArrayToHexString(dataToUnencrypt));
        byte[] result;

        try {
            mLogUtils.debugLog("PERF McbpCipher.decrypt()\t\tb\t%s", System.currentTimeMillis());
            // As with encryption, a cryptographic failure returns null, so callers must check the
            // result before using it.
            result = mCiphers.get(keyId).decrypt(dataToUnencrypt);
            mLogUtils.debugLog("PERF McbpCipher.decrypt()\t\te\t%s", System.currentTimeMillis());
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            mLogUtils.errorLog("error in unencryptData");
            return null;
        } finally {
            mLogUtils.endLog("unencryptData");
        }
        return result;
    }
}
