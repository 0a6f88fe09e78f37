package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.NumberCodec;

/**
 * The TransactionCurrencyCode.
 */
public class TransactionCurrencyCode extends TlvField<String> {

    /**
     * Initialises the field with two zero bytes.
     */
    private TransactionCurrencyCode() {
        // The builder path starts from two zero bytes. Any ParseException2 from this default parse
        // is ignored.
        try {
            this.parse(MChipByteArray.get(2));
        } catch (ParseException2 ex) {
        }
    }

    /**
     * Builds the field from a numeric input.
     *
     * @param input the input.
     * @throws ParseException2 the field exception.
     */
    public TransactionCurrencyCode(final Character input) throws ParseException2 {
        this();
        // A null input keeps the two-byte zero default.
        if (input == null) {
            return;
        }
        // The bytes are left-padded to two, so the hex value and raw always describe the same two
        // bytes.
        final MChipByteArray inputArray = MChipByteArray.of(NumberCodec.encode(input)).padLeading(2, (byte) 0);
        super.setValue(inputArray.toHexString());
        // This calls the base parse, so only raw is set and the hex value above is kept.
        super.parse(inputArray);
    }

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    public static MChipByteArray getTag() {
        return MChipByteArray.of("5F2A");
    }

    /**
     * Gets the builder.
     *
     * @return the builder
     */
    public static FieldBuilder<String> getBuilder() {
        return new FieldBuilder<String>() {
            /** {@inheritDoc} */
            @Override
            public final TlvField<String> build() {
                return new TransactionCurrencyCode();
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public final void parse(final MChipByteArray value) throws ParseException2 {
        // The value is kept as a hex string.
        super.parse(value);

        super.setValue(value.toHexString());
    }
}
