package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * The merchant name and location.
 */
public class MerchantNameLocation extends TlvField<MChipByteArray> {

    /**
     * Instantiates a new merchant name and location.
     */
    private MerchantNameLocation() {
    }

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    public static MChipByteArray getTag() {
        return MChipByteArray.of("9F4E");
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
                return new MerchantNameLocation();
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public final void parse(final MChipByteArray value) throws ParseException2 {
        super.parse(value);
        // The bytes are kept as given, with no text decoding or length check.
        super.setValue(value);
    }
}
