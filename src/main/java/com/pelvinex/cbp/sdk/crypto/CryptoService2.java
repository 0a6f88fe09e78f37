package com.pelvinex.cbp.sdk.crypto;

import android.content.Context;

import com.pelvinex.cbp.external.common.EncDevicePersoData;
import com.pelvinex.cbp.sdk.facade.data.StorageKeys;

/**
 * The SDK's storage crypto: two storage keys (DAR, SDAR) kept under the platform keystore, data
 * encrypted under them.
 */
public interface CryptoService2 {

    StorageKeys generateKeys(Context context, EncDevicePersoData encDevicePersoData);

    void storeKeys(Context context, StorageKeys storageKeys);

    byte[] getStoredKey(Context context, CryptoKeyIds keyId);

    /** Decrypts {@code data} under {@code oldKey} and encrypts it under {@code newKey}. */
    byte[] reEncrypt(Context context, byte[] data, CryptoKeyIds keyId, byte[] oldKey, byte[] newKey);

    void resetKeys(Context context);

    byte[] decrypt(Context context, byte[] data, CryptoMode mode);

    /** Encrypts under the DAR key. */
    byte[] encrypt(Context context, byte[] data);

    byte[] encryptWithKey(Context context, byte[] data, byte[] key);

    String getSharedLibraryVersion(Context context);
}
