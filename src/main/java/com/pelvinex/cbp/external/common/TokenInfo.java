/*
 * Validation by NullAndLengthValidator recurses from TokenInfo into ExpirationDate and HceData,
 * then into DynParams, checking token, last4, the expiry fields, hceData, dynParams and api.
 * StaticParams, the other top-level strings and the remaining DynParams values are unmarked and
 * may be null. Values are read through getters only, and there are no setters.
 */
package com.pelvinex.cbp.external.common;

import java.util.List;

/**
 * A token's data as the server sends it (provisioning, replenishment) and as the SDK sends parts of
 * it back. dynParams.encKeyInfo carries the token's limited-use key (Base64Url, 16 bytes).
 */
public class TokenInfo {

    /**
     * At most 19 characters; a 20-character token fails validation.
     */
    @NullAndLengthValidator.Required(maxLength = 19)
    private String token;
    @NullAndLengthValidator.Required(maxLength = 4)
    private String last4;
    /**
     * Marked, so validation descends and checks month and year; a three-character month fails.
     */
    @NullAndLengthValidator.Required
    private ExpirationDate expirationDate;
    private String tokenStatus;
    private String appPrgrmID;
    private String tokenRequestorID;
    private String paymentAccountReference;
    private String mst;
    @NullAndLengthValidator.Required
    private HceData hceData;

    /**
     * Sets only hceData, so an instance built this way fails validation because token is still
     * null.
     */
    public TokenInfo(HceData hceData) {
        this.hceData = hceData;
    }

    public String getToken() {
        return token;
    }

    public String getLast4() {
        return last4;
    }

    public ExpirationDate getExpirationDate() {
        return expirationDate;
    }

    public String getTokenStatus() {
        return tokenStatus;
    }

    public String getAppPrgrmID() {
        return appPrgrmID;
    }

    public String getTokenRequestorID() {
        return tokenRequestorID;
    }

    public String getPaymentAccountReference() {
        return paymentAccountReference;
    }

    public String getMst() {
        return mst;
    }

    public HceData getHceData() {
        return hceData;
    }

    /**
     * Month holds at most 2 characters and year at most 4; neither is checked to be numeric.
     */
    public static class ExpirationDate {
        @NullAndLengthValidator.Required(maxLength = 2)
        private String month;
        @NullAndLengthValidator.Required(maxLength = 4)
        private String year;

        public String getMonth() {
            return month;
        }

        public String getYear() {
            return year;
        }
    }

    public static class HceData {
        /**
         * Unmarked, so a missing staticParams passes validation.
         */
        private StaticParams staticParams;
        @NullAndLengthValidator.Required
        private DynParams dynParams;

        public HceData(DynParams dynParams) {
            this.dynParams = dynParams;
        }

        public StaticParams getStaticParams() {
            return staticParams;
        }

        public DynParams getDynParams() {
            return dynParams;
        }
    }

    public static class StaticParams {
        private String aid;
        private String countryCode;

        public String getAid() {
            return aid;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }

    public static class DynParams {
        @NullAndLengthValidator.Required
        private String api;
        private Integer sc;
        /**
         * Not set by the constructor and not marked, so validation passes without it.
         */
        private String encKeyInfo;
        private Long keyExpTS;
        private Integer maxPmts;
        /**
         * getTvls returns this same list, so changes made through it alter the model.
         */
        private List<String> tvl;

        /**
         * encKeyInfo is not a parameter; sc, keyExpTS and maxPmts are boxed and may be null.
         */
        public DynParams(String api, Integer sc, Long keyExpTS, Integer maxPmts, List<String> tvl) {
            this.api = api;
            this.sc = sc;
            this.keyExpTS = keyExpTS;
            this.maxPmts = maxPmts;
            this.tvl = tvl;
        }

        public String getApi() {
            return api;
        }

        public Integer getSc() {
            return sc;
        }

        public String getEncKeyInfo() {
            return encKeyInfo;
        }

        public Long getKeyExpTS() {
            return keyExpTS;
        }

        public Integer getMaxPmts() {
            return maxPmts;
        }

        public List<String> getTvls() {
            return tvl;
        }
    }
}
