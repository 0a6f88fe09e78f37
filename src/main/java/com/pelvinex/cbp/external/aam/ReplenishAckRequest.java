/*
 * Carries the token info of a replenish acknowledgement, fixed at construction and read through a
 * getter.
 */
package com.pelvinex.cbp.external.aam;

import com.pelvinex.cbp.external.common.TokenInfo;

public class ReplenishAckRequest {

    private final TokenInfo tokenInfo;

    public ReplenishAckRequest(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }
}
