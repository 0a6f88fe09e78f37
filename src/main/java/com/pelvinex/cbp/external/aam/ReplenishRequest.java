/*
 * Holds the parts of a replenish request: a signature with its MAC, encryption metadata and token
 * info. All are set once in the constructor and only read afterwards.
 */
package com.pelvinex.cbp.external.aam;

import com.pelvinex.cbp.external.common.TokenInfo;

public class ReplenishRequest {

    private final Signature signature;
    private final String encryptionMetaData;
    private final TokenInfo tokenInfo;

    public ReplenishRequest(Signature signature, String encryptionMetaData, TokenInfo tokenInfo) {
        this.signature = signature;
        this.encryptionMetaData = encryptionMetaData;
        this.tokenInfo = tokenInfo;
    }

    public Signature getSignature() {
        return signature;
    }

    public String getEncryptionMetaData() {
        return encryptionMetaData;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    /**
     * Wraps the MAC string of the request's signature.
     */
    public static class Signature {
        private final String mac;

        public Signature(String mac) {
            this.mac = mac;
        }

        public String getMac() {
            return mac;
        }
    }
}
