package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;

import java.security.GeneralSecurityException;

/**
 * Encryption and MACs of what the local database stores.
 */
public interface DatabaseCrypto {
    DstDekEncryptedData encryptDataForStorage(byte[] plainData) throws GeneralSecurityException;

    byte[] unencryptStoredDataForUse(DstDekEncryptedData encryptedData) throws GeneralSecurityException;

    byte[] generateMac(byte[] data) throws GeneralSecurityException;

    /** A MAC under the storage MAC key of the given id (used while a key rollover runs). */
    byte[] generateMac(byte[] macKeyId, byte[] data) throws GeneralSecurityException;

    boolean isMacValid(byte[] data, byte[] mac) throws GeneralSecurityException;
}
