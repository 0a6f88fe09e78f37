package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.utils.ByteConversion;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;

/**
 * The TransactionDate.
 */
public class TransactionDate extends TlvField<MChipByteArray> {

    /**
     * Initialises the field with three zero bytes.
     */
    private TransactionDate() {
        // The builder path starts from three zero bytes. Any ParseException2 from this default
        // parse is ignored.
        try {
            this.parse(MChipByteArray.get(3));
        } catch (ParseException2 ex) {
        }
    }

    /**
     * Builds the field from a date.
     *
     * @param input the date.
     * @throws ParseException2 the field exception.
     */
    public TransactionDate(final MChipDate input) throws ParseException2 {
        this();
        // Unlike the other constructors, this one has no null check on input.
        final MChipByteArray inputArray = ByteConversion.dateToBytes(input);
        super.setValue(inputArray);
        // The value and raw both come from the same converted array.
        super.parse(inputArray);
    }

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    public static MChipByteArray getTag() {
        return MChipByteArray.of("9A");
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
                return new TransactionDate();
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
