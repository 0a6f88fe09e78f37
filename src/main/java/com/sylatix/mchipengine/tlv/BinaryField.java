/*
 * Holds a TLV value as its raw bytes, with no decoding. Instances come only from the builder,
 * whose build() gives an empty field that parse then fills.
 */
package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Field whose value is its raw bytes.
 */
public final class BinaryField extends TlvField<MChipByteArray> {

    /**
     * Private, so value and raw stay null until parse is called.
     */
    private BinaryField() {
    }

    public static FieldBuilder<MChipByteArray> getBuilder() {
        return new FieldBuilder<MChipByteArray>() {
            /** {@inheritDoc} */
            @Override
            public final TlvField<MChipByteArray> build() {
                return new BinaryField();
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public final void parse(final MChipByteArray value) throws ParseException2 {
        // The base parse sets raw; value then keeps the same object that was passed in.
        super.parse(value);
        super.setValue(value);
    }
}
