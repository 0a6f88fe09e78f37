/*
 * Compares byte ranges of two arrays. It returns false instead of throwing when either array is
 * null or a range runs past its array's end.
 */
package com.pelvinex.cbp.sdk.facade.util;

public final class MiscUtils {

    private MiscUtils() {
    }

    public static boolean arrayCompare(byte[] first, int firstOffset, byte[] second, int secondOffset, int length) {
        if (first == null || second == null || first.length < firstOffset + length
                || second.length < secondOffset + length) {
            return false;
        }
        // Stops at the first differing byte; a length of 0 with in-range offsets returns true.
        for (int i = 0; i < length; i++) {
            if (first[firstOffset + i] != second[secondOffset + i]) {
                return false;
            }
        }
        return true;
    }
}
