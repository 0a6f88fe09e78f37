package com.sylatix.mpsdk.utils.json;

import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;

import flexjson.transformer.AbstractTransformer;

/**
 * Writes a byte[] as quoted hex; not inline, so flexjson writes the field name first.
 */
public final class NativeByteArrayTransformer extends AbstractTransformer {
    @Override
    public Boolean isInline() {
        return Boolean.FALSE;
    }

    @Override
    public void transform(Object obj) {
        getContext().writeQuoted(ByteArrayUtils.byteArrayToHexString((byte[]) obj));
    }
}
