package com.pelvinex.cbp.keystore;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.CryptoException;
import com.pelvinex.cbp.sdk.facade.util.StoreAndRetrieveKeys;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps AES-256 GCM keys in AndroidKeyStore. Files hold "base64(ciphertext).base64(iv)" and are
 * written through StoreAndRetrieveKeys.
 */
public class KeystoreHelper {

    private static final String PROVIDER_NAME = "AndroidKeyStore";
    private static final String TAG = KeystoreHelper.class.getSimpleName();
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";

    public KeystoreHelper() {

        // Get the reference to the key store
        try {
            keyStore = KeyStore.getInstance(PROVIDER_NAME);
            // The AndroidKeyStore must be loaded before use. On failure keyStore stays null and
            // isInitialized returns false. Later calls then throw NullPointerException, which
            // encryptAndStore and decryptFromFile wrap as CryptoException and isAliasAvailable
            // reports as false.
            keyStore.load(null);//Making sure the keystore is initialized

        } catch (Exception e) {
            com.pelvinex.cbp.sdk.SdkLogger.log(TAG, "Error in getting keystore instance. Reason: " + e.getMessage());
            keyStore = null;
        }

    }

    /**
     * Generate key with the {@code alias}
     *
     * @param alias to generate
     */
    void generateKey(final String alias) {

        try {

            // The key allows GCM with no padding only, so CIPHER_TRANSFORMATION must stay
            // "AES/GCM/NoPadding". Generating an existing alias replaces its key, and data
            // encrypted under the old key can no longer be decrypted.
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build();

            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");


            keyGenerator.init(keyGenParameterSpec);
            keyGenerator.generateKey();


        } catch (Exception e) {
            throw new CryptoException(
                    e, SDKErrorType.CRYPTO_EXCEPTION, ReasonCode.SDK_EXCEPTION);
        }
    }

    /**
     * Encrypt and write to the {@code fileName}
     *
     * @param context  The application {@link Context}
     * @param alias    The alias of the key to encrypt
     * @param text     The data to encrypt
     * @param fileName The filename to write the encrypted data
     */
    void encryptAndStore(final Context context, final String alias, final byte[] text, final String fileName) {

        try {
            // getEntry returns null for an unknown alias. The resulting NullPointerException
            // surfaces as CryptoException.
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
            SecretKey secretKey = secretKeyEntry.getSecretKey();
            Cipher inCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            // No IV is supplied, so the keystore picks a random one. It must be read after
            // encryption and saved, or the data cannot be decrypted.
            inCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] cipherText = inCipher.doFinal(text);

            byte[] iv = inCipher.getIV();

            // The Base64 alphabet and its line breaks contain no '.', so '.' separates the two
            // parts without ambiguity. decryptFromFile relies on this when it splits.
            String jSercretStr = Base64.encodeToString(cipherText, Base64.DEFAULT);
            String jIvStr = Base64.encodeToString(iv, Base64.DEFAULT);

            String saveStr = jSercretStr + "." + jIvStr;
            StoreAndRetrieveKeys storeAndRetrieveKeys = new StoreAndRetrieveKeys(context, fileName);
            storeAndRetrieveKeys.writeToFile(saveStr.getBytes());
        } catch (Exception e) {
            throw new CryptoException(
                    e, SDKErrorType.CRYPTO_EXCEPTION, ReasonCode.SDK_EXCEPTION);
        }
    }

    /**
     * Decrypt data from the {@code fileName}
     *
     * @param context  The application {@link Context}
     * @param alias    The alias of the key to decrypt
     * @param fileName The filename to read the encypted data
     * @return Decrypted data
     */
    public byte[] decryptFromFile(final Context context, final String alias, final String fileName) {

        try {

            StoreAndRetrieveKeys storeAndRetrieveKeys = new StoreAndRetrieveKeys(context, fileName);

            byte[] readFromFileByte = storeAndRetrieveKeys.readFileToBytes();

            String readFromString = new String(readFromFileByte);

            // parts[0] is the ciphertext and parts[1] the IV. A file with no '.' fails on parts[1]
            // and surfaces as CryptoException.
            String[] parts = readFromString.split("\\.");
            byte[] secret = Base64.decode(parts[0].getBytes(), Base64.DEFAULT);
            byte[] jIvBytes = Base64.decode(parts[1].getBytes(), Base64.DEFAULT);

            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);


            SecretKey key = secretKeyEntry.getSecretKey();

            // A 128-bit tag, the default length used during encryption. doFinal checks the tag, so
            // an altered file or a different key throws, and that surfaces as CryptoException.
            final GCMParameterSpec spec = new GCMParameterSpec(128, jIvBytes);

            Cipher outCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            outCipher.init(Cipher.DECRYPT_MODE, key, spec);
            byte[] output = outCipher.doFinal(secret);

            return output;
        } catch (Exception e) {
            throw new CryptoException(
                    e, SDKErrorType.CRYPTO_EXCEPTION, ReasonCode.SDK_EXCEPTION);
        }
    }

    /**
     * Is the {@code alias} is already available in the key store
     *
     * @param alias The alias to be checked
     * @return Is the {@code alias} is already available in the key store
     */
    boolean isAliasAvailable(final String alias) {
        boolean isAliasAvailable = false;
        try {
            isAliasAvailable = keyStore.containsAlias(alias);
        } catch (Exception e) {
            com.pelvinex.cbp.sdk.SdkLogger.logException(TAG, "isAliasAvailable is in exception " + e.getMessage());
        }
        return isAliasAvailable;
    }

    /**
     * @return Support for secure hardware on the current device or not.
     */
    boolean isSecureHardwareAvailable() {
        boolean isSecure = false;
        try {
            // The probe uses the fixed alias "test", so any key already under that alias is
            // replaced and then deleted. If a step after generation throws, deleteKey is skipped
            // and the probe key stays.
            String alias = "test";
            generateKey(alias);
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
            SecretKey key = secretKeyEntry.getSecretKey();

            SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
            KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
            // Stays false on any error, including an uninitialized keystore.
            isSecure = keyInfo.isInsideSecureHardware();
            deleteKey(alias);
        } catch (Exception ise) {
            com.pelvinex.cbp.sdk.SdkLogger.logException(TAG, com.pelvinex.cbp.sdk.SdkLogger.exceptionToString(ise));
        }

        com.pelvinex.cbp.sdk.SdkLogger.log(TAG, "SECURE VALUE" + isSecure);
        return isSecure;
    }

    /**
     * @return Is the instance of keystore initialized properly.
     */
    boolean isInitialized() {
        return keyStore != null;
    }

    private KeyStore keyStore;

    public void deleteKey(String alias) {

        try {
            keyStore.deleteEntry(alias);
        } catch (KeyStoreException e) {
            throw new CryptoException(e, SDKErrorType.CRYPTO_EXCEPTION, ReasonCode.SDK_EXCEPTION);
        }
    }

}
