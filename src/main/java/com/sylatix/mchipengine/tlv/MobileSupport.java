package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.utils.ByteConversion;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * One-byte field under tag 9F7E. Only the first byte is kept, and the flag checks read its two
 * lowest bits.
 */
public class MobileSupport extends TlvField<Byte> {

    private MobileSupport() {
        // Hides the constructor from other classes.
    }

    public static MChipByteArray getTag() {
        return MChipByteArray.of("9F7E");
    }

    public static FieldBuilder<Byte> getBuilder() {
        return new FieldBuilder<Byte>() {
            @Override
            public final TlvField<Byte> build() {
                return new MobileSupport();
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public final void parse(final MChipByteArray value) throws ParseException2 {
        super.parse(value);
        // Only byte 0 is kept. Any further bytes appear in raw alone.
        super.setValue(value.getByte(0));
    }

    /**
     * Returns true if bit 0 of the value is set.
     */
    public final boolean isFlag0Set() {
        return ByteConversion.isBitSet(value, 0);
    }

    /**
     * Returns true if bit 1 of the value is set.
     */
    public final boolean isFlag1Set() {
        return ByteConversion.isBitSet(value, 1);
    }

    public final boolean hasAnyFlagSet() {
        // The mask 0x03 covers the two lowest bits of the value.
        return (value & 0x03) != 0;
    }
}
