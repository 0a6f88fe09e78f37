/*
 * Writes a Long or a char as big-endian unsigned bytes, using the fewest bytes that hold the value
 * and never fewer than one; decoding goes through ByteConversion.toLong.
 */
package com.sylatix.mchipengine.utils;

/**
 * Numbers as big-endian unsigned binary, in as few bytes as they need.
 */
public final class NumberCodec {

    private NumberCodec() {
    }

    public static byte[] encode(Long value) {
        long v = value;
        // Counts significant bits and rounds up to whole bytes: 300 has 9 bits, so (9+7)/8 gives 2
        // bytes, 01 2C; zero gives 0 here and is raised to 1; a negative value has 64 bits and
        // takes 8.
        int length = Math.max(1, (64 - Long.numberOfLeadingZeros(v) + 7) / 8);
        byte[] out = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            out[i] = (byte) v;
            v >>>= 8;
        }
        return out;
    }

    public static byte[] encode(Character value) {
        return encode((long) value.charValue());
    }

    public static Long decode(byte[] data) {
        return ByteConversion.toLong(data);
    }

    public static long decodeLong(byte[] data) {
        return decode(data);
    }
}
