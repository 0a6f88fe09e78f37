/*
 * Keeps a TLV value as the hex string of its bytes. The builder creates an empty field, and parse
 * then sets both the raw bytes and the string.
 */
package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Field whose value is the hex string of its raw bytes.
 */
public final class TextField extends TlvField<String> {

    /**
     * Private, so fields come only from getBuilder().
     */
    private TextField() {
    }

    public static FieldBuilder<String> getBuilder() {
        return new FieldBuilder<String>() {
            /** {@inheritDoc} */
            @Override
            public final TlvField<String> build() {
                return new TextField();
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public final void parse(final MChipByteArray value) throws ParseException2 {
        super.parse(value);
        // value must be non-null here because toHexString() is called on it.
        super.setValue(value.toHexString());
    }
}
