/*
 * Derives the AES keys for the database upgrade and performs the encryption used by the upgrade
 * steps. deriveDbKey hashes a device identifier, an MPA key and a random value stored in the
 * "MCBP" SharedPreferences into a 32-byte SHA-256 key. deriveKeyFromDeviceId supplies the
 * identifier from TelephonyManager, and deriveKeyFromAndroidId supplies it from Settings.Secure.
 * decrypt and decryptForUse go through aesCrypt, which adds or strips a 0x80-then-zeros padding
 * around AES/ECB/NoPadding. The remaining methods wrap DatabaseCrypto: encryptForStorage appends a
 * MAC, unwrapStoredData checks and strips a trailing 64-byte MAC before decrypting, and
 * encryptForStorageNoMac skips the MAC. The random value is created on the first derivation and
 * reused after that.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.upgrade.utils.ByteListUtils;
import com.sylatix.upgrade.utils.HexUtils2;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class UpgradeCrypto {
    private final DatabaseCrypto databaseCrypto;
    private Context context;
    private final DatabaseUpgradeHelper upgradeHelper;
    private final LogUtils logger = LogUtils.getInstance("DATABASE UPGRADE");

    UpgradeCrypto(Context context, DatabaseUpgradeHelper upgradeHelper, DatabaseCrypto databaseCrypto) {
        this.context = context;
        this.upgradeHelper = upgradeHelper;
        this.databaseCrypto = databaseCrypto;
    }

    // The key is SHA-256( SHA-256(deviceId) || mpaKey || stored random value )
    private byte[] deriveDbKey(String deviceId) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedPreferences = context.getSharedPreferences("MCBP", 0);
        // The first derivation creates 16 random bytes and stores them as 32 uppercase hex
        // characters under "storage".
        if (!sharedPreferences.getBoolean("key_created", false)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String storageValue = HexUtils2.bytesToHex(randomBytes()).toUpperCase();
            editor.putString("storage", storageValue);
            editor.putBoolean("key_created", true);
            // apply updates the in-memory preferences at once, so the getString for "storage"
            // below already sees the new value even though the disk write is asynchronous.
            editor.apply();
        }

        // Only the first identifier seen is recorded under "deviceID"; the key itself is always
        // built from the deviceId argument, not from this stored value.
        String deviceIdInPref = sharedPreferences.getString("deviceID", null);
        if (deviceIdInPref == null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("deviceID", deviceId);
            edit.apply();
        }
        byte[] mpaKey;
        // A null or empty MPA key from the helper falls back to the built-in default.
        if (upgradeHelper.getMpaKey() != null && upgradeHelper.getMpaKey().length > 0) {
            mpaKey = upgradeHelper.getMpaKey();
        } else {
            mpaKey = com.sylatix.mcbp.mpsdk.MpaKeyDefaults.DEFAULT_MPA_KEY;
        }

        // deviceId must be non-null here; getBytes encodes it with the platform default charset.
        byte[] bytesDeviceID = deviceId.getBytes();
        byte[] sha256DeviceId;
        try {
            sha256DeviceId = sha256(bytesDeviceID);
        } catch (RuntimeException e) {
            throw new RuntimeException("Unable to generate the DB key: " + e);
        }

        // The ASCII bytes of the hex string enter the hash, which is 32 bytes, not the 16 raw
        // random bytes.
        byte[] deviceUniqueID = sharedPreferences.getString("storage", "").getBytes();

        // For example, a 16-byte MPA key gives 32 + 16 + 32 = 80 bytes to hash.
        byte[] mixed = new byte[mpaKey.length + sha256DeviceId.length + deviceUniqueID.length];
        System.arraycopy(sha256DeviceId, 0, mixed, 0, sha256DeviceId.length);
        System.arraycopy(mpaKey, 0, mixed, sha256DeviceId.length, mpaKey.length);
        System.arraycopy(deviceUniqueID, 0, mixed, sha256DeviceId.length + mpaKey.length, deviceUniqueID.length);
        ByteListUtils.wipe(sha256DeviceId);
        ByteListUtils.wipe(deviceUniqueID);

        byte[] hashedKey;
        try {
            hashedKey = sha256(mixed);
        } catch (RuntimeException e) {
            throw new RuntimeException("Unable to generate the DB key: " + e);
        }

        ByteListUtils.wipe(mixed);
        return hashedKey;
    }

    /**
     * Static so that callers can pass a key from either derivation; this method strips the padding
     * that aesCrypt added during encryption.
     */
    protected static byte[] decrypt(byte[] data, byte[] key) throws InvalidInput, GeneralSecurityException {
        return aesCrypt(data, key, CipherMode.DECRYPT);
    }

    private static byte[] aesCrypt(byte[] data, byte[] key, int mode) throws GeneralSecurityException {
        byte[] result;
        if (mode == CipherMode.ENCRYPT) {
            // Pad with 0x80 followed by zeros up to a whole block
            result = new byte[data.length + 128 / 8 - data.length % (128 / 8)];
            // For example, 20 bytes grow to 20 + 16 - 4 = 32, and 16 bytes grow to 32. At least
            // one byte is always added, so the marker always fits.
            System.arraycopy(data, 0, result, 0, data.length);
            // -128 is the signed byte value of 0x80; the bytes after it stay zero from array
            // creation.
            result[data.length] = -128;
            return aesEcb(result, key, CipherMode.ENCRYPT);
        } else {
            result = aesEcb(data, key, CipherMode.DECRYPT);
            // A decrypted result shorter than one 16-byte block, including an empty one, is
            // rejected.
            if (result != null && result.length >= 128 / 8) {
                boolean padded = false;
                int paddingLength = 0;

                // Search the last block backwards for the 0x80 padding marker
                for (int index = result.length - 1; index >= result.length - 128 / 8; --index) {
                    // paddingLength counts the marker and the bytes after it; a 32-byte result
                    // with the marker at index 20 gives 12, leaving 20 bytes.
                    ++paddingLength;
                    if (result[index] == -128) {
                        padded = true;
                        break;
                    }
                }

                if (padded) {
                    byte[] unpadded = new byte[result.length - paddingLength];
                    System.arraycopy(result, 0, unpadded, 0, unpadded.length);
                    return unpadded;
                } else {
                    // If the last block has no 0x80 byte, the whole decrypted buffer is returned
                    // unchanged.
                    return result;
                }
            } else {
                throw new GeneralSecurityException("Invalid input size");
            }
        }
    }

    private static byte[] aesEcb(byte[] data, byte[] key, int mode) throws GeneralSecurityException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

        try {
            // With NoPadding the input must be a multiple of 16 bytes; otherwise
            // IllegalBlockSizeException is raised and rethrown below as GeneralSecurityException.
            Cipher cipher = Cipher.getInstance("AES/" + "ECB" + "/" + "NoPadding");
            if (mode == CipherMode.ENCRYPT) {
                // 1 and 2 are the values of Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE.
                cipher.init(1, keySpec);
            } else {
                cipher.init(2, keySpec);
            }

            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            throw new GeneralSecurityException(e.toString());
        }
    }

    private static byte[] randomBytes() {
        byte[] bytes = new byte[16];

        try {
            // If SHA1PRNG is unavailable, the catch fills the same 16 bytes from a default
            // SecureRandom.
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            byte[] seedTrigger = new byte[1];
            random.nextBytes(seedTrigger);
            random.nextBytes(bytes);
        } catch (NoSuchAlgorithmException e) {
            (new SecureRandom()).nextBytes(bytes);
        }

        return bytes;
    }

    /**
     * A missing SHA-256 provider becomes a RuntimeException, which deriveDbKey rewraps with its
     * own message.
     */
    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * The identifier comes from TelephonyManager.getDeviceId.
     */
    protected final byte[] deriveKeyFromDeviceId() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String deviceId = telephonyManager.getDeviceId();
        return this.deriveDbKey(deviceId);
    }

    /**
     * Returns null, instead of throwing, both when the MAC does not verify and when DatabaseCrypto
     * fails to decrypt.
     */
    protected final byte[] unwrapStoredData(DstDekEncryptedData data) {
        try {
            ByteArray storedData = ByteArray.of(data.getEncryptedData());

            byte[] encryptedData;
            byte[] mac;
            // Divide the blob into the DST-DEK-encrypted data and its trailing 64-byte MAC, and validate the MAC
            {
                new StringBuilder("dataFromDatabase unEncryptDataForStorageWithMac(): ").append(storedData.toHexString());
                new StringBuilder("dataFromDatabase length unEncryptDataForStorageWithMac(): ").append(storedData.getLength());
                encryptedData = storedData.copyOfRange(0, storedData.getLength() - 64).getBytes();
                mac = storedData.copyOfRange(storedData.getLength() - 64, storedData.getLength()).getBytes();
                if (!this.databaseCrypto.isMacValid(encryptedData, mac)) {
                    throw new GeneralSecurityException("Attempted to unencrypt data for which the MAC was invalid");
                }
            }

            byte[] plainData = this.databaseCrypto.unencryptStoredDataForUse(new DstDekEncryptedData(encryptedData));
            return plainData;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Encrypts data under the Android ID-derived key with aesCrypt padding. The key is derived
     * afresh on each call and wiped in the finally block, including when encryption fails.
     */
    public final byte[] decryptForUse(byte[] data) throws GeneralSecurityException, InvalidInput {
        byte[] key = this.deriveKeyFromAndroidId();

        byte[] result;
        try {
            result = aesCrypt(data, key, CipherMode.ENCRYPT);
        } finally {
            ByteListUtils.wipe(key);
        }

        return result;
    }

    /**
     * Produces ciphertext followed by its MAC, the layout that unwrapStoredData splits from the
     * end; returns null on failure.
     */
    public final DstDekEncryptedData encryptForStorage(byte[] data) {
        try {
            DstDekEncryptedData encrypted = this.databaseCrypto.encryptDataForStorage(data);
            byte[] encryptedData = encrypted.getEncryptedData();
            byte[] mac = this.databaseCrypto.generateMac(encrypted.getEncryptedData());
            byte[] dataWithMac = new byte[encryptedData.length + mac.length];
            System.arraycopy(encryptedData, 0, dataWithMac, 0, encryptedData.length);
            System.arraycopy(mac, 0, dataWithMac, encryptedData.length, mac.length);
            return new DstDekEncryptedData(dataWithMac);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Reads the android_id value from Settings.Secure.
     */
    protected final byte[] deriveKeyFromAndroidId() throws GeneralSecurityException {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");

        return this.deriveDbKey(androidId);
    }

    /**
     * Like encryptForStorage but without the MAC; it returns null on failure.
     */
    public final DstDekEncryptedData encryptForStorageNoMac(byte[] data) {
        try {
            DstDekEncryptedData storage = databaseCrypto.encryptDataForStorage(data);
            return new DstDekEncryptedData(storage.getEncryptedData());
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * ENCRYPT and DECRYPT hold the same values as the Cipher modes that aesEcb passes to init.
     */
    private static final class CipherMode {
        private static final int[] modes = new int[]{1, 2};
        public static final int ENCRYPT = 1;
        public static final int DECRYPT = 2;

        protected CipherMode() {
        }
    }
}
