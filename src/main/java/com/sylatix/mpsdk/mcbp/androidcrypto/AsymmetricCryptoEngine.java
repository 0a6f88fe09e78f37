/*
 * Keeps AES data and MAC keys wrapped under an RSA key pair held in the Android key store.
 * generateKey makes a random 16-byte key, wraps it with the alias's public key, stores it as hex
 * in shared preferences under the key id, and registers the key and a McbpCryptoEngineCipher under
 * that id. getKey reads the hex back and unwraps it with the private key. encryptData and
 * unencryptData only delegate to that registered cipher, so generateKey must run first for each
 * key id in this engine. macData unwraps the key again and computes HMAC-SHA512.
 */
package com.sylatix.mpsdk.mcbp.androidcrypto;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class AsymmetricCryptoEngine extends McbpCryptoEngine {

    private KeyPairGenerator mKeyPairGenerator;
    private Cipher mCipher;
    /**
     * RSA PKCS#1 cipher shared by generateKey (wrap with the public key) and getKey (unwrap with
     * the private key). It is re-initialised before each use, and both methods are synchronized so
     * one init/doFinal pair cannot interleave with another.
     */
    private Cipher mKekCipher;
    private final Context mContext;
    /**
     * HMAC algorithm for macData; its key is the 16-byte key made by generateKey.
     */
    private final String MAC_ALGORITHM = "HmacSHA512";
    LogUtils mLogUtils = LogUtils.getInstance("ANDROID_CRYPTO | " + AsymmetricCryptoEngine.class.getName());

    public AsymmetricCryptoEngine(Context anApplicationContext) throws GeneralSecurityException, IOException {
        super(anApplicationContext);
        mContext = anApplicationContext;
        initialiseAsymmetricEngine();
    }

    private void initialiseAsymmetricEngine() throws GeneralSecurityException {

        long start = System.currentTimeMillis();
        mLogUtils.beginLog("initialiseAsymmetricEngine");
        this.mKeyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        mKekCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        mCipher = Cipher.getInstance("AES/ECB/PKCS7Padding");

        // Superclass setup runs only after the RSA generator and ciphers are obtained, so a
        // failure to get any of them throws before it starts.
        super.initialize();
        mLogUtils.debugLog("initialiseAsymmetricEngine took %s ms", System.currentTimeMillis() - start);
        mLogUtils.endLog("initialiseAsymmetricEngine");
    }


    @Override
    boolean wipeSpecificCryptoParameters() {
        mLogUtils.beginLog("wipeSpecificCryptoParameters");
        long start = System.currentTimeMillis();
        mKeyPairGenerator = null;
        mCipher = null;
        mKekCipher = null;

        // Delete the key encryption key aliases; a failure is only logged.
        try {
            // All five deletions share one try, so a KeyStoreException from one skips every
            // deletion after it.
            mKeyStore.deleteEntry("CRYPTO_DST_DEK_KEK");
            mKeyStore.deleteEntry("CRYPTO_RM_KEK_KEK");
            mKeyStore.deleteEntry("CRYPTO_L_DEK_KEK");
            mKeyStore.deleteEntry("CRYPTO_W_DEK_KEK");
            mKeyStore.deleteEntry("CRYPTO_DST_MAC_KEK");
        } catch (KeyStoreException aE) {
            aE.printStackTrace();
        }
        mLogUtils.debugLog("wipeSpecificCryptoParameters took %s ms", System.currentTimeMillis() - start);
        mLogUtils.endLog("wipeSpecificCryptoParameters");
        return false;
    }


    @Override
    synchronized void generateKey(String keyStoreAlias, String aKeyId) throws GeneralSecurityException {

        mLogUtils.beginLog("generateKey");
        long start = System.currentTimeMillis();
        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keyStoreAlias, aKeyId);
        SecretKey key;

        // An existing wrapped key for aKeyId is unwrapped and reused. A new key is made only when
        // getKey returns null, meaning no preference entry exists.
        key = getKey(keyStoreAlias, aKeyId);

        if (key == null) {

            PublicKey publicKey;
            /**
             * Reuse the existing key pair if the alias is already in the key store
             */
            if (!mKeyStore.containsAlias(keyStoreAlias)) {
                /**
                 * Our KEK IS valid for 20yrs
                 */
                Calendar start2 = Calendar.getInstance();
                Calendar end2 = Calendar.getInstance();
                end2.add(Calendar.YEAR, 20);

                // The self-signed certificate has subject CN=<alias>, serial 1 and an RSA 2048-bit
                // key. The private key stays in the key store under the alias, and only the public
                // key is used here.
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(mContext).setAlias(keyStoreAlias)
                        .setKeyType("RSA").setSubject(new X500Principal("CN=" + keyStoreAlias + ", O=MasterCard"))
                        .setSerialNumber(BigInteger.ONE).setStartDate(start2.getTime()).setEndDate(end2.getTime())
                        .setKeySize(2048).build();

                mKeyPairGenerator.initialize(spec);
                KeyPair keyPair = mKeyPairGenerator.generateKeyPair();
                publicKey = keyPair.getPublic();
            } else {
                // An alias made earlier has its public key read from the stored certificate, so
                // several key ids can be wrapped under one RSA pair.
                publicKey = mKeyStore.getCertificate(keyStoreAlias).getPublicKey();
            }

            // Makes a fresh 16-byte key. With RSA-2048 PKCS#1 the wrapped result is 256 bytes,
            // stored as 512 hex characters under aKeyId itself, the same preference key that
            // getKey and deleteKey use.
            byte[] newKeyBytes = getRandom(16);
            mKekCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] myRawWrappedKey = mKekCipher.doFinal(newKeyBytes);
            mSharedPreferences.edit().putString(aKeyId, new String(Hex.encodeHex(myRawWrappedKey))).commit();
            // Reading back through getKey unwraps with the private key, so the registered key is
            // the one recovered from the stored form, not the raw random bytes.
            key = getKey(keyStoreAlias, aKeyId);
        }
        // Registers the key and a cipher under aKeyId. encryptData and unencryptData look only in
        // mCiphers.
        mKeys.put(aKeyId, key);
        mCiphers.put(aKeyId, new McbpCryptoEngineCipher(key, aKeyId, mSharedPreferences));

        mLogUtils.debugLog("generateKey took %s ms", System.currentTimeMillis() - start);
        mLogUtils.endLog("generateKey");
    }


    @Override
    void generateMacKey(String keyStoreAlias, String aKeyId) throws GeneralSecurityException {

        long start = System.currentTimeMillis();
        mLogUtils.beginLog("generateMacKey");
        mLogUtils.debugLog("keystoreAlias %s keyId %s", keyStoreAlias, aKeyId);
        // MAC keys are made exactly like data keys: a 16-byte random key wrapped by the RSA pair
        // under keyStoreAlias.
        generateKey(keyStoreAlias, aKeyId);
        mLogUtils.debugLog("generateMacKey took %s ms", System.currentTimeMillis() - start);
        mLogUtils.endLog("generateMacKey");
    }


    @Override
    synchronized SecretKey getKey(String keyStoreAlias, String aKeyId) throws GeneralSecurityException {

        long start = System.currentTimeMillis();
        mLogUtils.beginLog("getKey");
        mLogUtils.debugLog("keystoreAlias %s keyId %s", keyStoreAlias, aKeyId);

        SecretKeySpec tSecretKeySpec = null;
        String tFetchedEncryptedKey;
        // With no stored value the method returns null, which generateKey treats as its cue to
        // create a key.
        tFetchedEncryptedKey = mSharedPreferences.getString(aKeyId, null);
        if (tFetchedEncryptedKey != null) {
            byte[] tFetchedEncryptedKeyBytes;
            try {
                // Malformed hex in preferences is reported as a GeneralSecurityException rather
                // than a DecoderException.
                tFetchedEncryptedKeyBytes = Hex.decodeHex(tFetchedEncryptedKey.toCharArray());
            } catch (DecoderException aE) {
                throw new GeneralSecurityException("Stored Encrypted Key cannot have odd number of characters");
            }
            // The entry is read with no protection parameter. The entry under keyStoreAlias must
            // be a private key entry for the cast below to hold.
            KeyStore.Entry myEntry = mKeyStore.getEntry(keyStoreAlias, null);
            RSAPrivateKey privateKey = (RSAPrivateKey) ((KeyStore.PrivateKeyEntry) myEntry).getPrivateKey();
            mKekCipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] mRestoredBytes = mKekCipher.doFinal(tFetchedEncryptedKeyBytes);
            // The unwrapped bytes become a key spec of their full length, 16 bytes for keys made
            // by generateKey. macData uses the same spec as its HMAC key.
            tSecretKeySpec = new SecretKeySpec(mRestoredBytes, 0, mRestoredBytes.length, "AES");
        }
        mLogUtils.debugLog("getKey took %s ms", System.currentTimeMillis() - start);
        mLogUtils.endLog("getKey");
        return tSecretKeySpec;
    }


    @Override
    void deleteKey(String aKeyId) throws KeyStoreException {
        long start = System.currentTimeMillis();
        mLogUtils.beginLog("deleteKey");
        mLogUtils.debugLog("keyId %s", aKeyId);
        // Only the wrapped key's preference entry is removed. The RSA pair under the alias and the
        // entries in mKeys and mCiphers are not touched here.
        mSharedPreferences.edit().remove(aKeyId).commit();
        mLogUtils.debugLog("deleteKey took %s ms", System.currentTimeMillis() - start);
        mLogUtils.endLog("deleteKey");

    }


    @Override
    byte[] macData(String keyStoreAlias, String keyId, byte[] dataToMac) throws GeneralSecurityException {

        long start = System.currentTimeMillis();
        mLogUtils.beginLog("macData");
        mLogUtils.debugLog("keyStoreAlias %s keyId %s ", keyStoreAlias, keyId);
        mLogUtils.debugLog("dataToMac= " + Utils.fromByteArrayToHexString(dataToMac));

        // Unwraps the key from preferences on every call instead of reading mKeys, and builds a
        // new Mac each time. The shared RSA cipher is guarded by the synchronized getKey.
        SecretKey tRequiredKey = getKey(keyStoreAlias, keyId);
        Mac tMac = Mac.getInstance(MAC_ALGORITHM);
        tMac.init(tRequiredKey);
        // HMAC-SHA512 always gives a 64-byte result, whatever the input length.
        byte[] macedData = tMac.doFinal(dataToMac);
        mLogUtils.debugLog("macData took %s ms", System.currentTimeMillis() - start);
        mLogUtils.debugLog("macData= " + Utils.fromByteArrayToHexString(macedData));
        mLogUtils.endLog("macData");
        return macedData;

    }


    @Override
    synchronized byte[] encryptData(String keyStoreAlias, String keyId, byte[] dataToEncrypt)
            throws GeneralSecurityException {

        long start = System.currentTimeMillis();
        mLogUtils.beginLog("encryptData");
        mLogUtils.debugLog("keyStoreAlias %s keyId %s ", keyStoreAlias, keyId);

        byte[] encryptedData;
        try {
            // keyStoreAlias is only logged here; the cipher registered for keyId does the work. A
            // GeneralSecurityException is printed and rethrown unchanged.
            encryptedData = mCiphers.get(keyId).encrypt(dataToEncrypt);
            mLogUtils.debugLog("encryptData took %s ms", System.currentTimeMillis() - start);
            mLogUtils.debugLog("macData= " + Utils.fromByteArrayToHexString(encryptedData));
        } catch (GeneralSecurityException aExcept) {
            aExcept.printStackTrace();
            throw aExcept;
        } finally {
            mLogUtils.endLog("encryptData");
        }

        return encryptedData;
    }


    @Override
    synchronized byte[] unencryptData(String keyStoreAlias, String keyId, byte[] dataToUnencrypt)
            throws GeneralSecurityException {

        mLogUtils.beginLog("unencryptData");
        mLogUtils.debugLog("keyStoreAlias %s keyId %s ", keyStoreAlias, keyId);
        mLogUtils.debugLog("encryptedData= " + Utils.fromByteArrayToHexString(dataToUnencrypt));

        byte[] decryptedData;
        try {
            mLogUtils.debugLog("PERF mCipher.doFinal\t\tb\t%s", System.currentTimeMillis());
            // As in encryptData, the alias is only logged and the cipher registered for keyId does
            // the decryption. Failures are printed and rethrown.
            decryptedData = mCiphers.get(keyId).decrypt(dataToUnencrypt);
            mLogUtils.debugLog("PERF doFinal\t\te\t%s", System.currentTimeMillis());

        } catch (GeneralSecurityException aExcept) {
            aExcept.printStackTrace();
            throw aExcept;
        } finally {
            mLogUtils.endLog("unencryptData");
        }

        return decryptedData;
    }

}
