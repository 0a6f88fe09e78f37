/*
 * Holds the raw 5F24 value bytes, copied on construction, and turns them into an MChipDate on
 * request.
 */
package com.sylatix.mchipengine.profile;

import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;

/**
 * The card's expiry date (5F24), YYMMDD.
 */
public final class TerminalType {

    public static final MChipByteArray TAG = MChipByteArray.of("5F24");

    public final MChipByteArray value;

    TerminalType(byte[] value) {
        this.value = MChipByteArray.of(value);
    }

    /**
     * Parses again on each call and throws IllegalArgumentException unless the value is exactly
     * three BCD bytes.
     */
    public MChipDate getType() {
        return new MChipDate(value.getBytes());
    }
}
