/*
 * Static JSON serialization through flexjson. It registers the hex transformers for ByteArray and
 * primitive byte and the empty transformer for void.
 */
package com.sylatix.upgrade.utils.json;

import com.sylatix.upgrade.utils.bytes.ByteArray;

import flexjson.JSONSerializer;

public final class JsonSerializer<T> {
    public Class type;

    public JsonSerializer(Class type) {
        this.type = type;
    }

    public static String serialize(Object obj) {
        JSONSerializer serializer = new JSONSerializer();
        // Drops the class property from every object, so the output holds only the object's own
        // fields.
        serializer.exclude("*.class");
        serializer.transform(new ByteArrayHexTransformer(), ByteArray.class);
        serializer.transform(new ByteTransformer(), Byte.TYPE);
        serializer.transform(new NullTransformer(), Void.TYPE);
        return serializer.serialize(obj);
    }
}
