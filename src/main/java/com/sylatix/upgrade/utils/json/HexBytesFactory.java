/*
 * Rebuilds a byte from its JSON string by decoding it with HexUtils2.hexToBytes and keeping
 * element 0. Any exception is printed and null is returned.
 */
package com.sylatix.upgrade.utils.json;

import com.sylatix.upgrade.utils.HexUtils2;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import java.lang.reflect.Type;

public final class HexBytesFactory implements ObjectFactory {
    @Override
    public final Object instantiate(ObjectBinder objectBinder, Object obj, Type type, Class cls) {
        try {
            return HexUtils2.hexToBytes(obj.toString())[0];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
