package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.utils.ByteConversion;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * The DataSourceNumber.
 */
public class DataSourceNumber extends TlvField<Long> {

    /**
     * Initialises the field with four zero bytes.
     */
    private DataSourceNumber() {
        // The builder path starts from four zero bytes. Any ParseException2 from this default
        // parse is ignored.
        try {
            this.parse(MChipByteArray.get(4));
        } catch (ParseException2 ex) {
        }
    }

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    public static MChipByteArray getTag() {
        return MChipByteArray.of("9F6A");
    }

    /**
     * Gets the builder.
     *
     * @return the builder
     */
    public static FieldBuilder<Long> getBuilder() {
        return new FieldBuilder<Long>() {
            /** {@inheritDoc} */
            @Override
            public final TlvField<Long> build() {
                return new DataSourceNumber();
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public final void parse(final MChipByteArray value) throws ParseException2 {
        super.parse(value);
        // Bytes are read with bytesToLong, not NumberCodec as the amount fields use.
        super.setValue(ByteConversion.bytesToLong(value.getBytes()));
    }
}
