package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.utils.ByteConversion;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * The UnpredictableNumber.
 */
public class UnpredictableNumber extends TlvField<MChipByteArray> {

    /**
     * Initialises the field with four zero bytes.
     */
    private UnpredictableNumber() {
        // The builder path starts from four zero bytes. Any ParseException2 from this default
        // parse is ignored.
        try {
            this.parse(MChipByteArray.get(4));
        } catch (ParseException2 ex) {
        }
    }

    /**
     * Builds the field from an integer.
     *
     * @param input the input.
     * @throws ParseException2 the field exception.
     */
    public UnpredictableNumber(final Integer input) throws ParseException2 {
        this();
        // A null input keeps the four-byte zero default.
        if (input == null) {
            return;
        }
        final MChipByteArray inputArray = MChipByteArray.of(ByteConversion.intToBytes(input));
        // The value and raw both come from the same converted array.
        super.setValue(inputArray);
        super.parse(inputArray);
    }

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    public static MChipByteArray getTag() {
        return MChipByteArray.of("9F37");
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
                return new UnpredictableNumber();
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public final void parse(final MChipByteArray value) throws ParseException2 {
        super.parse(value);
        super.setValue(value);
    }
}
