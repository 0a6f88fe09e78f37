package com.sylatix.mpsdk.componentinterface.crypto.keys;

/** Data encrypted under the remote-management key encryption key. */
public class RMKekEncryptedData {
    private final byte[] encryptedData;

    public RMKekEncryptedData(byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }
}
