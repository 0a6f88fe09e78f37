/*
 * Writes a ByteArray to JSON as a quoted string from its toHexString. With isInline false,
 * flexjson writes the field name itself before calling transform.
 */
package com.sylatix.upgrade.utils.json;

import com.sylatix.upgrade.utils.bytes.ByteArray;

import flexjson.transformer.AbstractTransformer;

public final class ByteArrayHexTransformer extends AbstractTransformer {
    @Override
    public final Boolean isInline() {
        return Boolean.valueOf(false);
    }

    @Override
    public final void transform(Object obj) {
        getContext().writeQuoted(((ByteArray) obj).toHexString());
    }
}
