/*
 * Writes one primitive byte as a quoted string, using HexUtils2.bytesToHex on a one-byte array and
 * then upper-casing the result.
 */
package com.sylatix.upgrade.utils.json;

import com.sylatix.upgrade.utils.HexUtils2;

import flexjson.transformer.AbstractTransformer;

public final class ByteTransformer extends AbstractTransformer {
    @Override
    public final Boolean isInline() {
        return Boolean.valueOf(false);
    }

    @Override
    public final void transform(Object obj) {
        getContext().writeQuoted(HexUtils2.bytesToHex(new byte[]{((Byte) obj).byteValue()}).toUpperCase());
    }
}
