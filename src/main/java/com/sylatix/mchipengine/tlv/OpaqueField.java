/*
 * Stores a TLV value exactly as given, with no checks. Unlike the other field types, its parse
 * skips the base step.
 */
package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * The Class OpaqueField.
 */
public final class OpaqueField extends TlvField<MChipByteArray> {

    private OpaqueField() {
    }

    public static FieldBuilder<MChipByteArray> getBuilder() {
        return new FieldBuilder<MChipByteArray>() {
            /** {@inheritDoc} */
            @Override
            public final TlvField<MChipByteArray> build() {
                return new OpaqueField();
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public final void parse(final MChipByteArray value) {
        // The base parse is not called, so getRaw() stays null and this parse declares no
        // exception.
        super.setValue(value);
    }
}
