/*
 * Merchant fields built by constructTokenPaymentRequest and fixed at construction; only name and
 * amount have getters.
 */
package com.pelvinex.cbp.mpqr.facade;

/**
 * What a payment to the merchant of a QR code needs.
 */
public class TokenPaymentRequest {

    private final String merchantName;
    private final String merchantCity;
    private final String merchantCategoryCode;
    private final String currencyCode;
    private final String countryCode;
    /**
     * Null when the QR code carries no tag 54.
     */
    private final String amount;

    /**
     * Six String parameters in a fixed order, so swapping currencyCode and countryCode would
     * compile silently.
     */
    public TokenPaymentRequest(String merchantName, String merchantCity, String merchantCategoryCode,
                               String currencyCode, String countryCode, String amount) {
        this.merchantName = merchantName;
        this.merchantCity = merchantCity;
        this.merchantCategoryCode = merchantCategoryCode;
        this.currencyCode = currencyCode;
        this.countryCode = countryCode;
        this.amount = amount;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getAmount() {
        return amount;
    }
}
