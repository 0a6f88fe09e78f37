package com.sylatix.mpsdk.componentinterface.crypto.keys;

/** Data encrypted under the database storage key. */
public class DstDekEncryptedData {
    private final byte[] encryptedData;

    public DstDekEncryptedData(byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }
}
