/*
 * Called by flexjson to rebuild a ByteArray from the value's string form through ByteArray.of. Any
 * exception is printed and null is bound instead.
 */
package com.sylatix.upgrade.utils.json;

import com.sylatix.upgrade.utils.bytes.ByteArray;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import java.lang.reflect.Type;

public final class ByteArrayFactory implements ObjectFactory {
    @Override
    public final Object instantiate(ObjectBinder objectBinder, Object obj, Type type, Class cls) {
        try {
            return ByteArray.of(obj.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
