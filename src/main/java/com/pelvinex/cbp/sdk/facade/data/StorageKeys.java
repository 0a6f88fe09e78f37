package com.pelvinex.cbp.sdk.facade.data;

/**
 * The two storage keys: DAR protects token data, SDAR the token's payment keys.
 */
public class StorageKeys {

    private final byte[] darBytes;
    private final byte[] sdarBytes;

    public StorageKeys(byte[] darBytes, byte[] sdarBytes) {
        this.darBytes = darBytes;
        this.sdarBytes = sdarBytes;
    }

    public byte[] getDarBytes() {
        return darBytes;
    }

    public byte[] getSdarBytes() {
        return sdarBytes;
    }
}
