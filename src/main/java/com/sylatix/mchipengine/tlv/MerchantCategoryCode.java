package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.utils.ByteConversion;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * The MCC.
 */
public class MerchantCategoryCode extends TlvField<Short> {

    /**
     * Instantiates a new mcc.
     */
    private MerchantCategoryCode() {
    }

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    public static MChipByteArray getTag() {
        return MChipByteArray.of("9F15");
    }

    /**
     * Gets the builder.
     *
     * @return the builder
     */
    public static FieldBuilder<Short> getBuilder() {
        return new FieldBuilder<Short>() {
            /** {@inheritDoc} */
            @Override
            public final TlvField<Short> build() {
                return new MerchantCategoryCode();
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public final void parse(final MChipByteArray value) throws ParseException2 {
        super.parse(value);
        // The int is narrowed to short, which keeps only its low 16 bits.
        super.setValue((short) (ByteConversion.bytesToInt(value.getBytes())));
    }

    /**
     * Checks whether the value is 0x4111, 0x4131, 0x4784 or 0x7523.
     *
     * @return true, if it is one of these codes.
     */
    public final boolean isSpecialCategory() {
        // Each comparison unboxes value, so a null value throws.
        return value == (short) 0x4111 || value == (short) 0x4131 || value == (short) 0x4784
                || value == (short) 0x7523;
    }
}
