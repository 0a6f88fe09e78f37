/*
 * Holds the error code and description shared by the responses and provides parse, which the
 * subclasses' valueOf methods call to turn UTF-8 JSON bytes into their own type.
 */
package com.sylatix.mpsdk.remotemanagement.json.response;

import com.sylatix.mpsdk.utils.json.NativeByteArrayObjectFactory;

import flexjson.JSONDeserializer;

import java.nio.charset.StandardCharsets;

/**
 * A decrypted server response: an error code and description when the server refused.
 */
public class CmsDBaseResponse {
    public String errorCode;
    public String errorDescription;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public static CmsDBaseResponse valueOf(byte[] json) {
        return parse(json, CmsDBaseResponse.class);
    }

    /**
     * Each listed path is bound with NativeByteArrayObjectFactory, so the hex string found there
     * becomes a byte[]; with no paths the JSON is bound to the type as it is.
     */
    static <T> T parse(byte[] json, Class<T> type, String... hexPaths) {
        JSONDeserializer<T> deserializer = new JSONDeserializer<>();
        for (String path : hexPaths) {
            deserializer.use(new NativeByteArrayObjectFactory(), path);
        }
        return deserializer.deserialize(new String(json, StandardCharsets.UTF_8), type);
    }
}
