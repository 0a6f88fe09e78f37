package com.sylatix.mpsdk.componentinterface.crypto.keys;

/** Data encrypted under the remote-management server's public key. */
public class CmsDPublicKeyEncryptedData {
    private final byte[] encryptedData;

    public CmsDPublicKeyEncryptedData(byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }
}
