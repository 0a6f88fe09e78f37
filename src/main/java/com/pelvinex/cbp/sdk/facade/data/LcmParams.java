/*
 * Carries the token key, operation and reason code that constructLcmRequest reads. The operation's
 * string value and the reason code become part of the signed request.
 */
package com.pelvinex.cbp.sdk.facade.data;

/**
 * A life-cycle operation asked for a token.
 */
public class LcmParams {

    private final TokenKey tokenKey;
    private final TokenStatus operation;
    private final String reasonCode;

    public LcmParams(TokenKey tokenKey, TokenStatus operation, String reasonCode) {
        this.tokenKey = tokenKey;
        this.operation = operation;
        this.reasonCode = reasonCode;
    }

    public TokenKey getTokenKey() {
        return tokenKey;
    }

    public TokenStatus getOperation() {
        return operation;
    }

    public String getReasonCode() {
        return reasonCode;
    }
}
