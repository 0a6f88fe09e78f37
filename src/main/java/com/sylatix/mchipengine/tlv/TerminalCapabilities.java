package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.Arrays;

/**
 * The Class Terminal Capabilities.
 */
public class TerminalCapabilities extends TlvField<MChipByteArray> {

    /**
     * Instantiates new terminal capabilities with three zero bytes.
     */
    public TerminalCapabilities() {
        // This public constructor, also used by the builder, starts from three zero bytes. Any
        // ParseException2 from it is ignored.
        try {
            this.parse(MChipByteArray.get(3));
        }
        catch (ParseException2 ex) {
        }
    }

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    public static MChipByteArray getTag() {
        return MChipByteArray.of("9F33");
    }

    /**
     * Checks if is capability set.
     *
     * @param bitNumber the bit number (numbering from zero--the least significant bit).
     * @return true, if is capability set.
     */
    private boolean isCapabilitySet(final int bitNumber) {
        // Only byte 1 is read. For example, bitNumber 5 tests the mask 0x20.
        return (value.getByte(1) & (1 << bitNumber)) != 0;
    }

    public static FieldBuilder<MChipByteArray> getBuilder() {
        return new FieldBuilder<MChipByteArray>() {
            @Override
            public final TlvField<MChipByteArray> build() {
                return new TerminalCapabilities();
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
     * Checks if the second byte is 0x08.
     *
     * @return true, if is restricted
     */
    public final boolean isRestricted() {
        // This is an exact match on byte 1, so any other bit set alongside 0x08 gives false.
        return value.getByte(1) == 8;
    }

    /**
     * CVM support.
     *
     * @return true, if has CVM support.
     */
    public final boolean hasCvmSupport() {
        // Both bits must be set, meaning byte 1 has 0x60 fully present.
        final boolean b5 = isCapabilitySet(5);

        final boolean b6 = isCapabilitySet(6);
        return b5 && b6;
    }

    /**
     * T Capabilities subset A.
     *
     * @return true, if is subset A.
     */
    public final boolean isSubsetA() {
        // The low three bits are ignored. For example, 0x47 & 0xf8 = 0x40 gives true, but 0x60
        // gives false.
        return (value.getByte(1) & 0xf8) == 0x40;
    }

    /**
     * T Capabilities subset B.
     *
     * @return true, if is subset B.
     */
    public final boolean isSubsetB() {
        // The low three bits are ignored. For example, 0x27 & 0xf8 = 0x20 gives true.
        return (value.getByte(1) & 0xf8) == 0x20;
    }

    /**
     * T Capabilities.
     *
     * @return true, if is non empty.
     */
    public final boolean isNonEmpty() {
        // This compares against exactly three zero bytes, so a value of any other length counts as
        // non-empty.
        return !Arrays.equals(value.getBytes(), new byte[3]);
    }
}
