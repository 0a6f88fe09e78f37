package com.sylatix.mpsdk.implementation;

/**
 * The credentials of one transaction: its ATC and protected IDN, and its MD and UMD session keys
 * under the local data key.
 */
public class TransactionCredentials {
    final byte[] atc;
    final byte[] protectedIdn;
    private final byte[] encryptedMdSessionKey;
    private final byte[] encryptedUmdSessionKey;

    TransactionCredentials(byte[] atc, byte[] protectedIdn, byte[] encryptedMdSessionKey, byte[] encryptedUmdSessionKey) {
        this.atc = atc;
        this.protectedIdn = protectedIdn;
        this.encryptedMdSessionKey = encryptedMdSessionKey;
        this.encryptedUmdSessionKey = encryptedUmdSessionKey;
    }

    /** The UMD session key (the crypto processor's first cryptogram key). */
    byte[] getEncryptedAtc() {
        return encryptedUmdSessionKey;
    }

    /** The MD session key (the crypto processor's second cryptogram key). */
    byte[] getEncryptedIdn() {
        return encryptedMdSessionKey;
    }
}
