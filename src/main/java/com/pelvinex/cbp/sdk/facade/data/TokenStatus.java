/*
 * Each status's stored string equals its constant name. These strings are what the token store
 * keeps and what status comparisons use.
 */
package com.pelvinex.cbp.sdk.facade.data;

public enum TokenStatus {
    ACTIVE("ACTIVE"),
    SUSPENDED("SUSPENDED"),
    RESUME("RESUME"),
    DELETED("DELETED"),
    NOT_FOUND("NOT_FOUND");

    private final String value;

    TokenStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
