package com.sylatix.mpsdk.componentinterface.crypto.keys;

/** Data encrypted under the server's data encryption key (DEK). */
public class DekEncryptedData {
    private final byte[] encryptedData;

    public DekEncryptedData(byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }
}
