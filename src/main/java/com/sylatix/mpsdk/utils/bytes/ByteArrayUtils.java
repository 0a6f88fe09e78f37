/*
 * Converts byte arrays to and from upper-case hex, fills new arrays with random bytes from one
 * shared SecureRandom, zeroes arrays and reads them as unsigned big-endian numbers. For
 * even-length hex the writer and the reader are inverses; NativeByteArrayTransformer and
 * NativeByteArrayObjectFactory call them for the JSON hex form.
 */
package com.sylatix.mpsdk.utils.bytes;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Byte array helpers: hex in upper case, random bytes, wiping and big-endian numbers.
 */
public final class ByteArrayUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private ByteArrayUtils() {
    }

    public static String byteArrayToHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking after the shift keeps the sign extension of negative bytes out of the index:
            // 0xA5 gives HEX[10] and HEX[5], "A5".
            out[2 * i] = HEX[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }

    /** Reads hex of either case; an odd length is read with a leading zero. */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        // Odd input is padded with a leading zero: "ABC" becomes "0ABC" and gives 0x0A, 0xBC.
        String even = hex.length() % 2 == 0 ? hex : "0" + hex;
        byte[] out = new byte[even.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(even.charAt(2 * i), 16);
            int low = Character.digit(even.charAt(2 * i + 1), 16);
            // Character.digit returns -1 for any non-hex character, so one such character fails
            // the whole conversion.
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    public static byte[] getRandomByteArray(int size) {
        byte[] out = new byte[size];
        RANDOM.nextBytes(out);
        return out;
    }

    public static void clearByteArray(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    /** The bytes read as an unsigned big-endian number. */
    public static long longFromByteArray(byte[] data) {
        long value = 0;
        for (byte b : data) {
            // Each byte shifts the total one byte left: 0x01, 0x02 gives 258. An empty array gives
            // 0, and with more than eight bytes the leading ones are shifted out.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
