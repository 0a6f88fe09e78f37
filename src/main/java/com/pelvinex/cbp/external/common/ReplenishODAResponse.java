package com.pelvinex.cbp.external.common;

/**
 * New offline data authentication data for a token and when it expires (epoch seconds).
 */
public class ReplenishODAResponse {

    @NullAndLengthValidator.Required
    private String odaData;
    @NullAndLengthValidator.Required
    private Long odaExpTS;

    public String getOdaData() {
        return odaData;
    }

    public Long getOdaExpTS() {
        return odaExpTS;
    }
}
