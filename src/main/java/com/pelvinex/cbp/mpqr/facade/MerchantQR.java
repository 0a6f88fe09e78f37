package com.pelvinex.cbp.mpqr.facade;

/**
 * One data object of a merchant-presented QR code.
 */
public class MerchantQR {

    private final String tagId;
    private final String value;

    public MerchantQR(String tagId, String value) {
        this.tagId = tagId;
        this.value = value;
    }

    public String getTagId() {
        return tagId;
    }

    public String getValue() {
        return value;
    }
}
