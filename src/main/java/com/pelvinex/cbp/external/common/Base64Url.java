/*
 * Converts between bytes and URL-safe Base64 text: encoding drops trailing padding, and decoding
 * first trims surrounding whitespace.
 */
package com.pelvinex.cbp.external.common;

import java.util.Base64;

public final class Base64Url {

    private Base64Url() {
    }

    public static byte[] bs64Decode(String value) {
        return Base64.getUrlDecoder().decode(value.trim());
    }

    public static String bs64Encode(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
