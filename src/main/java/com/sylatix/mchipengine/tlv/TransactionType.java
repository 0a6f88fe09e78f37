package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * The TransactionType.
 */
public class TransactionType extends TlvField<Byte> {

    /**
     * Initialises the field with one zero byte.
     */
    private TransactionType() {
        // The builder path starts from one zero byte. Any ParseException2 from this default parse
        // is ignored.
        try {
            this.parse(MChipByteArray.get(1));
        } catch (ParseException2 ex) {
        }
    }

    /**
     * Builds the field from a byte.
     *
     * @param input the input.
     * @throws ParseException2 the field exception.
     */
    public TransactionType(final Byte input) throws ParseException2 {
        this();
        // A null input keeps the one-byte zero default.
        if (input == null) {
            return;
        }
        super.setValue(input);
        super.parse(MChipByteArray.of(input));
    }

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    public static MChipByteArray getTag() {
        return MChipByteArray.of("9C");
    }

    /**
     * Gets the builder.
     *
     * @return the builder
     */
    public static FieldBuilder<Byte> getBuilder() {
        return new FieldBuilder<Byte>() {
            /** {@inheritDoc} */
            @Override
            public final TlvField<Byte> build() {
                return new TransactionType();
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public final void parse(final MChipByteArray value) throws ParseException2 {
        super.parse(value);
        // An empty value gives a null value here. Only the first byte is kept.
        super.setValue((value == null || value.getLength() == 0) ? null : value.getByte(0));
    }
}
