/*
 * Payment-time crypto in which key material travels as LocalDekEncryptedData: a credential is
 * turned into a session key, and the MD and UMD session keys together yield one
 * TransactionCryptograms pair per build call. The hash methods take and return plain bytes.
 */
package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;

import java.security.GeneralSecurityException;

/**
 * The crypto of a payment: session keys, cryptograms, signed data and hashes.
 */
public interface TransactionCrypto {
    int initIccKey(LocalDekEncryptedData encryptedIccKey) throws GeneralSecurityException;

    LocalDekEncryptedData deriveSessionKeyFromSingleUseKey(PinDataProvider pinDataProvider,
            LocalDekEncryptedData encryptedSingleUseKey) throws GeneralSecurityException;

    /**
     * Apart from the two hashes, the only method here that declares no checked exception.
     */
    LocalDekEncryptedData encryptSessionKey(byte[] sessionKey);

    /**
     * Generate AC and compute CC share one signature and both return an MD and a UMD cryptogram.
     */
    TransactionCryptograms buildGenerateAcCryptograms(byte[] cdol, LocalDekEncryptedData encryptedUmdSessionKey,
            LocalDekEncryptedData encryptedMdSessionKey) throws GeneralSecurityException;

    TransactionCryptograms buildComputeCcCryptograms(byte[] cdol, LocalDekEncryptedData encryptedUmdSessionKey,
            LocalDekEncryptedData encryptedMdSessionKey) throws GeneralSecurityException;

    /**
     * Uses the local-DEK-encrypted IDN with the header, trailer, UDOL and NATC bytes.
     */
    byte[] buildSignedDynamicApplicationData(byte[] ddaHeader, byte[] ddaTrailer, byte[] udol, byte[] natc,
            LocalDekEncryptedData encryptedIdn) throws GeneralSecurityException;

    byte[] sha1(byte[] data);

    byte[] sha256(byte[] data);

    /**
     * The two cryptograms of a transaction, under the MD and the UMD session key.
     */
    interface TransactionCryptograms {
        byte[] getMdCryptogram();

        byte[] getUmdCryptogram();
    }
}
