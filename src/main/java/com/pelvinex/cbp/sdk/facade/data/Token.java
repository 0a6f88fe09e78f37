package com.pelvinex.cbp.sdk.facade.data;

/**
 * The token number, kept encrypted as JSON.
 */
public class Token {

    private String token;

    public Token(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
