package com.sylatix.mpsdk.componentinterface.crypto.keys;

/** Data encrypted under the random generated key (RGK) of registration. */
public class RgkEncryptedData {
    private final byte[] encryptedData;

    public RgkEncryptedData(byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }
}
