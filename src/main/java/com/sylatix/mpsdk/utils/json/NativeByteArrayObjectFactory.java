/*
 * Lets flexjson rebuild byte[] fields from hex. The deserializers register it for chosen paths,
 * and instantiate hands the value's text to hexStringToByteArray.
 */
package com.sylatix.mpsdk.utils.json;

import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import java.lang.reflect.Type;

/**
 * Reads back the hex strings NativeByteArrayTransformer writes as byte[].
 */
public final class NativeByteArrayObjectFactory implements ObjectFactory {
    @Override
    public Object instantiate(ObjectBinder objectBinder, Object value, Type targetType, Class targetClass) {
        // A value that is not hex throws IllegalArgumentException from hexStringToByteArray.
        return ByteArrayUtils.hexStringToByteArray(value.toString());
    }
}
