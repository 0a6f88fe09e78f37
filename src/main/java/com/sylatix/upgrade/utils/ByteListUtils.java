/*
 * Two static helpers for raw byte arrays: clear zeroes an array in place and ignores null. concat
 * joins a list of arrays into one new array in list order.
 */
package com.sylatix.upgrade.utils;

import java.util.List;

public final class ByteListUtils {
    public static void clear(byte[] bytes) {
        int i = 0;
        if (bytes != null) {
            int length = bytes.length;
            while (i < length) {
                bytes[i] = (byte) 0;
                i++;
            }
        }
    }

    /**
     * For [1,2] and [3], the total length is 3 and the result is [1,2,3]. A null list or null
     * element throws NullPointerException.
     */
    public static byte[] concat(List<byte[]> bytes) {
        int totalLength = 0;
        for (byte[] b : bytes) {
            totalLength += b.length;
        }
        byte[] result = new byte[totalLength];
        int currentIndex = 0;
        for (byte[] b : bytes) {
            System.arraycopy(b, 0, result, currentIndex, b.length);
            currentIndex += b.length;
        }
        return result;
    }
}
