/*
 * With isInline true and an empty transform, flexjson writes nothing for matching values.
 */
package com.sylatix.upgrade.utils.json;

import flexjson.transformer.AbstractTransformer;

public final class NullTransformer extends AbstractTransformer {
    @Override
    public final Boolean isInline() {
        return Boolean.valueOf(true);
    }

    @Override
    public final void transform(Object obj) {
    }
}
