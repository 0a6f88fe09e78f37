/*
 * Response model checked by NullAndLengthValidator: the token id and last4 must be present and
 * non-blank, but expirationDate is unmarked, so it may be absent and is never checked.
 */
package com.pelvinex.cbp.external.common;

/**
 * New card data for a provisioned token (last 4 digits, expiry).
 */
public class CardMetadataUpdateResponse {

    @NullAndLengthValidator.Required
    private String vProvisionedTokenID;
    /**
     * A five-character value such as "12345" fails the length check.
     */
    @NullAndLengthValidator.Required(maxLength = 4)
    private String last4;
    private TokenInfo.ExpirationDate expirationDate;

    public String getVProvisionedTokenID() {
        return vProvisionedTokenID;
    }

    public String getLast4() {
        return last4;
    }

    public TokenInfo.ExpirationDate getExpirationDate() {
        return expirationDate;
    }
}
