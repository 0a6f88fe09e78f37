/*
 * A read-only summary of a stored token: its key, last four digits and status string. The ODA
 * replenishment check compares that string with TokenStatus values.
 */
package com.pelvinex.cbp.sdk.facade.data;

public class TokenData {

    private final TokenKey tokenKey;
    private final String tokenLast4;
    private final String tokenStatus;

    public TokenData(TokenKey tokenKey, String tokenLast4, String tokenStatus) {
        this.tokenKey = tokenKey;
        this.tokenLast4 = tokenLast4;
        this.tokenStatus = tokenStatus;
    }

    public TokenKey getTokenKey() {
        return tokenKey;
    }

    public String getTokenLast4() {
        return tokenLast4;
    }

    public String getTokenStatus() {
        return tokenStatus;
    }
}
