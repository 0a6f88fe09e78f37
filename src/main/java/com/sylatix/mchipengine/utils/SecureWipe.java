/*
 * Zeroes a byte array in place or asks an MChipByteArray to wipe itself; a null argument is
 * ignored in both cases.
 */
package com.sylatix.mchipengine.utils;

import java.util.Arrays;

public final class SecureWipe {

    private SecureWipe() {
    }

    public static void wipe(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    public static void wipe(MChipByteArray data) {
        if (data != null) {
            data.wipe();
        }
    }
}
