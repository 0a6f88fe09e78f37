/*
 * Holds a year, month and day, either parsed from three BCD bytes or given directly, and prints
 * them back as six decimal digits. A year parsed from bytes is 2000 plus its two-digit value.
 */
package com.sylatix.mchipengine.utils;

/**
 * A calendar date as EMV carries it: three BCD bytes YYMMDD.
 */
public final class MChipDate {

    private final int year;
    private final int month;
    private final int day;

    /** From three BCD bytes YYMMDD. */
    public MChipDate(byte[] yymmdd) {
        // Each bcd call checks the array length again, so a wrong-length input throws before any
        // field is set.
        this(2000 + bcd(yymmdd, 0), bcd(yymmdd, 1), bcd(yymmdd, 2));
    }

    public MChipDate(int year, int month, int day) {
        // Only the ranges are checked: day 31 is accepted for any month, and the year is not
        // checked at all.
        if (month < 1 || month > 12 || day < 1 || day > 31) {
            throw new IllegalArgumentException("Invalid date " + year + "-" + month + "-" + day);
        }
        this.year = year;
        this.month = month;
        this.day = day;
    }

    private static int bcd(byte[] yymmdd, int index) {
        if (yymmdd == null || yymmdd.length != 3) {
            throw new IllegalArgumentException("A date takes 3 bytes");
        }
        byte value = yymmdd[index];
        int high = (value >> 4) & 0x0F;
        int low = value & 0x0F;
        if (high > 9 || low > 9) {
            throw new IllegalArgumentException("Not a BCD digit pair: " + Integer.toHexString(value & 0xFF));
        }
        // e.g. byte 0x47 gives 4*10+7 = 47; a nibble above 9 throws.
        return high * 10 + low;
    }

    /** "YYMMDD". */
    public String toHexString() {
        // Prints the year's last two digits, then month and day, each zero-padded to two digits.
        return String.format("%02d%02d%02d", year % 100, month, day);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
