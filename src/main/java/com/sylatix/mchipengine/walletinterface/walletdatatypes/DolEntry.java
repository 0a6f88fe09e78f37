package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.Arrays;

/**
 * One entry of a data object list: a tag and the length the terminal sends its value with.
 */
public class DolEntry {

    private final byte[] tag;
    private final int length;

    public DolEntry(byte[] tag, byte length) {
        this.tag = tag;
        this.length = length & 0xFF;
    }

    public byte[] getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DolEntry && ((DolEntry) other).length == length
                && Arrays.equals(((DolEntry) other).tag, tag);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(tag) + length;
    }

    @Override
    public String toString() {
        return MChipByteArray.of(tag).toHexString() + "(" + length + ")";
    }
}
