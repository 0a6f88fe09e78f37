/*
 * Typed holder for transport-key-encrypted bytes; the constructor keeps the array reference and
 * the getter returns that same array.
 */
package com.sylatix.mpsdk.componentinterface.crypto.keys;

/** Data encrypted under the remote-management transport key. */
public class TransportKeyEncryptedData {
    private final byte[] encryptedData;

    public TransportKeyEncryptedData(byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }
}
