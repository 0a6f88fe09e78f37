package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.Arrays;

/**
 * The Class Terminal Risk Data.
 */
public class TerminalRiskData extends TlvField<MChipByteArray> {

    /**
     * Instantiates a new terminal risk data.
     */
    private TerminalRiskData() {
    }

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    public static MChipByteArray getTag() {
        return MChipByteArray.of("9F1D");
    }

    /**
     * Gets the builder.
     *
     * @return the builder
     */
    public static FieldBuilder<MChipByteArray> getBuilder() {
        return new FieldBuilder<MChipByteArray>() {
            /** {@inheritDoc} */
            @Override
            public final TlvField<MChipByteArray> build() {
                return new TerminalRiskData();
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public final void parse(final MChipByteArray value) throws ParseException2 {
        super.parse(value);
        super.setValue(value);
    }

    /**
     * Checks if the value is missing, empty or all zero bytes.
     *
     * @return true, if is empty
     */
    public final boolean isEmpty() {
        // Missing and zero-length values both count as empty before any byte comparison.
        if ((value == null) || (value.getLength() == 0)) {
            return true;
        }
        // The zero array matches the value's own length, so all-zero data of any size counts as
        // empty.
        final byte[] array = new byte[value.getLength()];
        return Arrays.equals(value.getBytes(), array);
    }

    /**
     * Checks if the value differs from eight zero bytes.
     *
     * @return true, if is non zero
     */
    public final boolean isNonZero() {
        // This compares against exactly eight zero bytes, so a value of any other length counts as
        // non-zero. A null value throws.
        return !Arrays.equals(value.getBytes(), new byte[8]);
    }

    /**
     * Bit 2 on.
     *
     * @return true, if is bit set
     */
    public final boolean isBit2Set() {
        // Bit numbering starts at 0, so bit 2 is the mask 0x04 of the first byte.
        return (value.getByte(0) & 0x04) == 0x04;
    }
}
