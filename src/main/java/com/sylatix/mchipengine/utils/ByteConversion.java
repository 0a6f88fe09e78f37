package com.sylatix.mchipengine.utils;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import java.util.List;

/**
 * Byte, number, date and DOL conversions.
 */
public final class ByteConversion {

    private ByteConversion() {
    }

    /** An input value must be present. */
    public static void validate(byte[] data) throws ParseException2 {
        if (data == null || data.length == 0) {
            throw new ParseException2("Missing input value");
        }
    }

    /** Big-endian unsigned value of at most 8 bytes. */
    public static long toLong(byte[] data) {
        long value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static long bytesToLong(byte[] data) {
        return toLong(data);
    }

    public static int bytesToInt(byte[] data) {
        return (int) toLong(data);
    }

    /** Four bytes, big-endian. */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static boolean isBitSet(byte value, int bit) {
        return ((value >> bit) & 1) == 1;
    }

    /** Three BCD bytes YYMMDD. */
    public static MChipByteArray dateToBytes(MChipDate date) {
        return MChipByteArray.of(date.toHexString());
    }

    /** The DOL as it is sent: each tag followed by its length byte. */
    public static MChipByteArray toBytes(List<DolEntry> entries) {
        MChipByteArray out = MChipByteArray.get(0);
        for (DolEntry entry : entries) {
            out.appendBytes(MChipByteArray.of(entry.getTag())).appendBytes(MChipByteArray.of((byte) entry.getLength()));
        }
        return out;
    }

    /** The length of the data the DOL asks for. */
    public static int totalLength(List<DolEntry> entries) {
        int total = 0;
        for (DolEntry entry : entries) {
            total += entry.getLength();
        }
        return total;
    }

    public static MChipByteArray concat(List<MChipByteArray> parts) {
        MChipByteArray out = MChipByteArray.get(0);
        for (MChipByteArray part : parts) {
            out.appendBytes(part);
        }
        return out;
    }

    public static MChipByteArray concatenate(List<MChipByteArray> parts) {
        return concat(parts);
    }
}
