package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * The Class TerminalType2.
 */
public class TerminalType2 extends TlvField<Byte> {

    /**
     * Initialises the field with its default value.
     */
    private TerminalType2() {
        // Calling 'parse' with null data sets the default value of 0.
        try {
            // The null path in parse sets raw to one zero byte and the value to 0.
            this.parse(null);
        }
        catch (ParseException2 e) {
        }
    }

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    public static MChipByteArray getTag() {
        return MChipByteArray.of("9F35");
    }

    /**
     * Gets the builder.
     */
    public static FieldBuilder<Byte> getBuilder() {
        return new FieldBuilder<Byte>() {
            /** {@inheritDoc} */
            @Override
            public final TlvField<Byte> build() {
                return new TerminalType2();
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public final void parse(final MChipByteArray value) throws ParseException2 {
        final byte data;
        // Null and empty input are handled the same way, so the value is never null after parse.
        if (value == null || value.getLength() == 0) {
            super.parse(MChipByteArray.of((byte) 0));
            data = (byte) 0;
        } else {
            super.parse(value);
            // Only the first byte is kept as the value. Raw keeps the full input.
            data = value.getByte(0);
        }
        super.setValue(data);
    }
}
