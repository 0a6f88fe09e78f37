/*
 * load returns a new service on each call. generateKeys makes two random keys in memory only, and
 * storeKeys creates the wrapping alias if absent and writes both wrapped key files. getStoredKey,
 * encrypt and decrypt unwrap keys from those files, and resetKeys deletes the files and the alias.
 * storeKeys must therefore run before any encrypt or decrypt, or getStoredKey throws.
 */
package com.pelvinex.cbp.keystore;

import android.content.Context;

import com.pelvinex.cbp.external.common.EncDevicePersoData;
import com.pelvinex.cbp.sdk.crypto.CryptoKeyIds;
import com.pelvinex.cbp.sdk.crypto.CryptoMode;
import com.pelvinex.cbp.sdk.crypto.CryptoService2;
import com.pelvinex.cbp.sdk.facade.data.StorageKeys;
import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.CryptoException;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Loads the SDK's storage crypto. It runs on the JCA: the DAR and SDAR keys are AES-256 keys, each
 * kept in a private file wrapped by an AndroidKeyStore key through {@link KeystoreHelper}; data is
 * AES-GCM under them, stored as IV followed by ciphertext.
 */
public final class NativeCryptoLoader {

    /**
     * Alias of the keystore key that wraps both key files; storeKeys creates it and resetKeys
     * removes it.
     */
    private static final String WRAPPING_ALIAS = "cbp_storage_key";
    private static final String VERSION = "1.0";

    private NativeCryptoLoader() {
    }

    public static CryptoService2 load(Context context) {
        return new KeystoreCryptoService();
    }

    private static final class KeystoreCryptoService implements CryptoService2 {

        /**
         * One generator supplies both the key bytes and the GCM IVs.
         */
        private final SecureRandom random = new SecureRandom();
        private final KeystoreHelper keystoreHelper = new KeystoreHelper();

        @Override
        public StorageKeys generateKeys(Context context, EncDevicePersoData encDevicePersoData) {
            // Nothing is persisted here; passing the result to storeKeys is what makes the keys
            // usable by encrypt and decrypt.
            return new StorageKeys(randomKey(), randomKey());
        }

        @Override
        public void storeKeys(Context context, StorageKeys storageKeys) {
            // An existing wrapping key is reused, so storing again wraps the new keys under the
            // same alias.
            if (!keystoreHelper.isAliasAvailable(WRAPPING_ALIAS)) {
                keystoreHelper.generateKey(WRAPPING_ALIAS);
            }
            // fileName maps DAR to cbp_dar.key, and getStoredKey and resetKeys rebuild the same
            // name.
            keystoreHelper.encryptAndStore(context, WRAPPING_ALIAS, storageKeys.getDarBytes(), fileName(CryptoKeyIds.DAR));
            keystoreHelper.encryptAndStore(context, WRAPPING_ALIAS, storageKeys.getSdarBytes(), fileName(CryptoKeyIds.SDAR));
        }

        @Override
        public byte[] getStoredKey(Context context, CryptoKeyIds keyId) {
            // A missing file, as after resetKeys or before the first storeKeys, is reported as
            // CryptoException before any unwrap is tried.
            if (!new File(context.getFilesDir(), fileName(keyId)).exists()) {
                throw new CryptoException(SDKErrorType.CRYPTO_EXCEPTION, ReasonCode.SDK_EXCEPTION);
            }
            return keystoreHelper.decryptFromFile(context, WRAPPING_ALIAS, fileName(keyId));
        }

        @Override
        public byte[] reEncrypt(Context context, byte[] data, CryptoKeyIds keyId, byte[] oldKey, byte[] newKey) {
            // The inner call opens data under oldKey, and the outer call seals the plaintext under
            // newKey with a fresh IV, so the result has the same length as data.
            return gcm(Cipher.ENCRYPT_MODE, newKey, gcm(Cipher.DECRYPT_MODE, oldKey, data));
        }

        @Override
        public void resetKeys(Context context) {
            // Every key file is deleted if present; a file that does not exist is simply skipped.
            for (CryptoKeyIds keyId : CryptoKeyIds.values()) {
                new File(context.getFilesDir(), fileName(keyId)).delete();
            }
            // Once the alias and key files are gone, the next storeKeys starts fresh, and data
            // encrypted before the reset cannot be decrypted afterwards.
            if (keystoreHelper.isAliasAvailable(WRAPPING_ALIAS)) {
                keystoreHelper.deleteKey(WRAPPING_ALIAS);
            }
        }

        @Override
        public byte[] decrypt(Context context, byte[] data, CryptoMode mode) {
            // Any mode but SDAR, including DEFAULT and null, selects the DAR key.
            CryptoKeyIds keyId = mode == CryptoMode.SDAR ? CryptoKeyIds.SDAR : CryptoKeyIds.DAR;
            return gcm(Cipher.DECRYPT_MODE, getStoredKey(context, keyId), data);
        }

        @Override
        public byte[] encrypt(Context context, byte[] data) {
            return gcm(Cipher.ENCRYPT_MODE, getStoredKey(context, CryptoKeyIds.DAR), data);
        }

        @Override
        public byte[] encryptWithKey(Context context, byte[] data, byte[] key) {
            // The raw key is used as given; AES accepts 16-, 24- or 32-byte keys, and any other
            // length fails with CryptoException.
            return gcm(Cipher.ENCRYPT_MODE, key, data);
        }

        @Override
        public String getSharedLibraryVersion(Context context) {
            return VERSION;
        }

        private byte[] randomKey() {
            byte[] key = new byte[32];
            random.nextBytes(key);
            return key;
        }

        private static String fileName(CryptoKeyIds keyId) {
            return "cbp_" + keyId.name().toLowerCase() + ".key";
        }

        private byte[] gcm(int mode, byte[] key, byte[] data) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                if (mode == Cipher.ENCRYPT_MODE) {
                    // A fresh 12-byte IV on every encryption, because reusing one under the same
                    // key breaks GCM.
                    byte[] iv = new byte[12];
                    random.nextBytes(iv);
                    cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
                    byte[] sealed = cipher.doFinal(data);
                    // Layout is the 12-byte IV, then the ciphertext with its 16-byte tag, so 100
                    // plaintext bytes become 128.
                    return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
                }
                // The first 12 bytes of data are the IV; shorter input or a tag mismatch throws
                // and is rewrapped below.
                cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
                return cipher.doFinal(data, 12, data.length - 12);
            } catch (Exception e) {
                // Every failure, including bad keys and tag mismatches, surfaces as one
                // CryptoException that keeps the cause.
                throw new CryptoException(e, SDKErrorType.CRYPTO_EXCEPTION, ReasonCode.SDK_EXCEPTION);
            }
        }
    }
}
