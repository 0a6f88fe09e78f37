package com.sylatix.mpsdk.utils.json;

import com.sylatix.upgrade.utils.json.NullTransformer;

import flexjson.JSONSerializer;

/**
 * JSON form of the library's records: no class property, byte[] as hex, nulls left out.
 */
public final class JsonUtils<T> {

    private final Class<T> type;

    public JsonUtils(Class<T> type) {
        this.type = type;
    }

    public String toJsonString(T value) {
        return new JSONSerializer().exclude("*.class")
                .transform(new NativeByteArrayTransformer(), byte[].class)
                .transform(new NullTransformer(), Void.TYPE)
                .deepSerialize(type.cast(value));
    }
}
