package com.sylatix.mpsdk.componentinterface.crypto.keys;

/** Data encrypted under the device's local data encryption key. */
public class LocalDekEncryptedData {
    private final byte[] encryptedData;

    public LocalDekEncryptedData(byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }
}
