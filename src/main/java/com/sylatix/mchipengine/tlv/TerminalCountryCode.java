package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.NumberCodec;

/**
 * The TerminalCountryCode.
 */
public class TerminalCountryCode extends TlvField<Long> {

    /**
     * Initialises the field with two zero bytes.
     */
    private TerminalCountryCode() {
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
    public TerminalCountryCode(final Character input) throws ParseException2 {
        // A null input keeps the two-byte zero default.
        this();
        if (input == null) {
            return;
        }
        // The value is the char's numeric code, for example (char) 840 gives 840, and is not
        // decoded back from raw.
        super.setValue((long) input);
        // This calls the base parse, so the value above is not overwritten. Raw is left-padded to
        // two bytes.
        super.parse(MChipByteArray.of(NumberCodec.encode(input)).padLeading(2, (byte) 0));
    }

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    public static MChipByteArray getTag() {
        return MChipByteArray.of("9F1A");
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
                return new TerminalCountryCode();
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public final void parse(final MChipByteArray value) throws ParseException2 {
        super.parse(value);
        super.setValue(NumberCodec.decode(value.getBytes()));
    }

    /**
     * True if the country code is 840; false otherwise.
     *
     * @return true, if is united states
     */
    public final boolean isUnitedStates() {
        // This unboxes value, so a null value throws.
        return value == 840;
    }

    /**
     * Checks if is unset.
     *
     * @return true, if is unset
     */
    public final boolean isUnset() {
        return value == 0;
    }
}
