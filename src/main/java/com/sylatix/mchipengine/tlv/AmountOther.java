package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.NumberCodec;

/**
 * The AmountOther.
 */
public class AmountOther extends TlvField<Long> {

    /**
     * Initialises the field with six zero bytes.
     */
    private AmountOther() {
        // The builder path starts from six zero bytes. Any ParseException2 from this default parse
        // is ignored.
        try {
            this.parse(MChipByteArray.get(6));
        } catch (ParseException2 ex) {
        }
    }

    /**
     * Builds the field from a numeric input.
     *
     * @param input the input.
     * @throws ParseException2 the field exception.
     */
    public AmountOther(final Long input) throws ParseException2 {
        // A null input keeps the six-byte zero default set by the private constructor.
        this();
        if (input == null) {
            return;
        }
        super.setValue(input);
        // This calls the base parse, not the override, so the value stays the given Long instead
        // of being decoded back from raw. Raw is left-padded with zero bytes to six bytes.
        super.parse(MChipByteArray.of(NumberCodec.encode(input)).padLeading(6, (byte) 0));
    }

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    public static MChipByteArray getTag() {
        return MChipByteArray.of("9F03");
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
                return new AmountOther();
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public final void parse(final MChipByteArray value) throws ParseException2 {
        super.parse(value);
        super.setValue(NumberCodec.decode(value.getBytes()));
    }
}
