package com.sylatix.mpsdk.componentinterface.crypto.keys;

/** Data encrypted under the wallet data encryption key. */
public class WalletDekEncryptedData {
    private final byte[] encryptedData;

    public WalletDekEncryptedData(byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }
}
