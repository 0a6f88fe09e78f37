/*
 * Holds one set of checkout details received as JSON and can turn them back into JSON.
 * remoteDetailsfromJSON fills the fields of an existing instance from a JSONObject, toJSON writes
 * the same fields out under the same keys, and toString prints them for display. Both directions
 * take their key names from the nested Constants class, so changing a key there changes the
 * accepted input and the produced output together. All fields are boxed types, so a freshly
 * constructed instance starts with every field null.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable bean: each setter stores its argument as given, with no validation or copying of its
 * own, and callers may change any field after parsing.
 */
public class RemoteDetails {

    private String orderNumber;
    /**
     * Boxed, so it is null until set; remoteDetailsfromJSON stores false rather than null when the
     * key is missing.
     */
    private Boolean merchantSuppressSignup;
    private String acceptableCards;
    private String merchantName;
    private String locale;
    private String flow;
    private String checkoutIdentifier;
    /**
     * Filled by optInt, so a missing or non-numeric currency becomes 0 rather than null.
     */
    private Integer currency;
    private String readableAmount;
    /**
     * Numeric amount kept apart from readableAmount; the two are read from separate keys and
     * nothing here checks that they agree.
     */
    private Long amount;
    private String authOptions;
    /**
     * One of the two fields remoteDetailsfromJSON requires; parsing throws when its key is absent.
     */
    private String walletId;
    private String merchantLogoUrl;
    private String targetOrigin;
    private Integer checkoutVersion;
    /**
     * Boxed like merchantSuppressSignup, and likewise defaults to false when parsed from JSON
     * without its key.
     */
    private Boolean suppressShippingAddress;
    private String oauthToken;
    /**
     * The second field that remoteDetailsfromJSON requires through getString.
     */
    private String userId;
    private String domain;
    private String cardinalMerchantId;
    private String merchantReturnUrl;
    private String clientOrigin;

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public Boolean getMerchantSuppressSignup() {
        return merchantSuppressSignup;
    }

    public void setMerchantSuppressSignup(Boolean merchantSuppressSignup) {
        this.merchantSuppressSignup = merchantSuppressSignup;
    }

    public String getAcceptableCards() {
        return acceptableCards;
    }

    public void setAcceptableCards(String acceptableCards) {
        this.acceptableCards = acceptableCards;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public String getCheckoutIdentifier() {
        return checkoutIdentifier;
    }

    public void setCheckoutIdentifier(String checkoutIdentifier) {
        this.checkoutIdentifier = checkoutIdentifier;
    }

    public Integer getCurrency() {
        return currency;
    }

    public void setCurrency(Integer currency) {
        this.currency = currency;
    }

    public String getReadableAmount() {
        return readableAmount;
    }

    public void setReadableAmount(String readableAmount) {
        this.readableAmount = readableAmount;
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public String getAuthOptions() {
        return authOptions;
    }

    public void setAuthOptions(String authOptions) {
        this.authOptions = authOptions;
    }

    public String getWalletId() {
        return walletId;
    }

    public void setWalletId(String walletId) {
        this.walletId = walletId;
    }

    public String getMerchantLogoUrl() {
        return merchantLogoUrl;
    }

    public void setMerchantLogoUrl(String merchantLogoUrl) {
        this.merchantLogoUrl = merchantLogoUrl;
    }

    public String getTargetOrigin() {
        return targetOrigin;
    }

    public void setTargetOrigin(String targetOrigin) {
        this.targetOrigin = targetOrigin;
    }

    public Integer getCheckoutVersion() {
        return checkoutVersion;
    }

    public void setCheckoutVersion(Integer checkoutVersion) {
        this.checkoutVersion = checkoutVersion;
    }

    public Boolean getSuppressShippingAddress() {
        return suppressShippingAddress;
    }

    public void setSuppressShippingAddress(Boolean suppressShippingAddress) {
        this.suppressShippingAddress = suppressShippingAddress;
    }

    public String getOauthToken() {
        return oauthToken;
    }

    public void setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getCardinalMerchantId() {
        return cardinalMerchantId;
    }

    public void setCardinalMerchantId(String cardinalMerchantId) {
        this.cardinalMerchantId = cardinalMerchantId;
    }

    public String getMerchantReturnUrl() {
        return merchantReturnUrl;
    }

    public void setMerchantReturnUrl(String merchantReturnUrl) {
        this.merchantReturnUrl = merchantReturnUrl;
    }

    public String getClientOrigin() {
        return clientOrigin;
    }

    public void setClientOrigin(String clientOrigin) {
        this.clientOrigin = clientOrigin;
    }

    /**
     * Overwrites this object's fields in place rather than building a new instance, and a null
     * argument leaves every field untouched. optString gives an empty string for a missing key,
     * optInt and optLong give 0, and the two optBoolean calls give false. So after a successful
     * call no field is null, even when the JSON carried only walletId and userId.
     */
    public void remoteDetailsfromJSON(JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {
            this.setOrderNumber(jsonObject.optString(Constants.ORDER_NUMBER_KEY));
            // The explicit false default also covers values that are neither booleans nor the
            // strings true or false, so a value such as "yes" is stored as false.
            this.setMerchantSuppressSignup(
                    jsonObject.optBoolean(Constants.MERCHANT_SUPPRESS_SIGNUP_KEY,
                            false));
            this.setAcceptableCards(jsonObject.optString(Constants.ACCEPTABLE_CARDS_KEY));
            this.setMerchantName(jsonObject.optString(Constants.MERCHANT_NAME_KEY));
            this.setLocale(jsonObject.optString(Constants.LOCALE_KEY));
            this.setFlow(jsonObject.optString(Constants.FLOW_KEY));
            this.setCheckoutIdentifier(jsonObject.optString(Constants.CHECKOUT_IDENTIFIER));
            // optInt coerces numeric strings, so "12" is stored as 12, while "abc" or a missing
            // key is stored as 0.
            this.setCurrency(jsonObject.optInt(Constants.CURRENCY_KEY));
            this.setAmount(jsonObject.optLong(Constants.AMOUNT_KEY));
            this.setReadableAmount(jsonObject.optString(Constants.READABLE_AMOUNT_KEY));
            this.setAuthOptions(jsonObject.optString(Constants.AUTH_OPTION_KEY));
            // getString throws JSONException when walletId is absent. The fields set on the lines
            // above keep their new values, and the fields below keep their previous ones.
            this.setWalletId(jsonObject.getString(Constants.WALLET_ID_KEY));
            this.setMerchantLogoUrl(jsonObject.optString(Constants.MERCHANT_LOGO_URL_KEY));
            this.setTargetOrigin(jsonObject.optString(Constants.TARGET_ORIGIN_KEY));
            this.setCheckoutVersion(jsonObject.optInt(Constants.CHECKOUT_VERSION_KEY));
            this.setSuppressShippingAddress(
                    jsonObject.optBoolean(Constants.SUPPRESS_SHIPPING_ADDRESS_KEY,
                            false));
            this.setOauthToken(jsonObject.optString(Constants.OAUTH_TOKEN_KEY));
            // Also required: if userId is missing, the exception leaves domain,
            // cardinalMerchantId, merchantReturnUrl and clientOrigin at their earlier values.
            this.setUserId(jsonObject.getString(Constants.USER_ID_KEY));
            this.setDomain(jsonObject.optString(Constants.DOMAIN_KEY));
            this.setCardinalMerchantId(jsonObject.optString(Constants.CARDINAL_MERCHANT_ID_KEY));
            this.setMerchantReturnUrl(jsonObject.optString(Constants.MERCHANT_RETURN_URL_KEY));
            this.setClientOrigin(jsonObject.optString(Constants.CLIENT_ORIGIN_KEY));
        }
    }

    /**
     * Builds a fresh JSONObject with one entry per field, using exactly the keys
     * remoteDetailsfromJSON reads, so its output can be parsed back. JSONObject.put with a null
     * value removes the key, so unset fields are left out rather than written as JSON null. For
     * example, an instance whose walletId was never set produces JSON without walletId, and
     * remoteDetailsfromJSON then throws on it.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put(Constants.ORDER_NUMBER_KEY, this.getOrderNumber());
        json.put(Constants.MERCHANT_SUPPRESS_SIGNUP_KEY,
                this.getMerchantSuppressSignup());
        json.put(Constants.ACCEPTABLE_CARDS_KEY, this.getAcceptableCards());
        json.put(Constants.MERCHANT_NAME_KEY, this.getMerchantName());
        json.put(Constants.LOCALE_KEY, this.getLocale());
        json.put(Constants.FLOW_KEY, this.getFlow());
        json.put(Constants.CHECKOUT_IDENTIFIER, this.getCheckoutIdentifier());
        // The boxed Integer and Long go in as JSON numbers, so optInt and optLong read them back
        // unchanged.
        json.put(Constants.CURRENCY_KEY, this.getCurrency());
        json.put(Constants.READABLE_AMOUNT_KEY, this.getReadableAmount());
        json.put(Constants.AMOUNT_KEY, this.getAmount());
        json.put(Constants.AUTH_OPTION_KEY, this.getAuthOptions());
        json.put(Constants.WALLET_ID_KEY, this.getWalletId());
        json.put(Constants.MERCHANT_LOGO_URL_KEY,
                this.getMerchantLogoUrl());
        json.put(Constants.TARGET_ORIGIN_KEY, this.getTargetOrigin());
        json.put(Constants.CHECKOUT_VERSION_KEY,
                this.getCheckoutVersion());
        json.put(Constants.SUPPRESS_SHIPPING_ADDRESS_KEY,
                this.getSuppressShippingAddress());
        json.put(Constants.OAUTH_TOKEN_KEY, this.getOauthToken());
        json.put(Constants.USER_ID_KEY, this.getUserId());
        json.put(Constants.DOMAIN_KEY, this.getDomain());
        json.put(Constants.CARDINAL_MERCHANT_ID_KEY,
                this.getCardinalMerchantId());
        json.put(Constants.MERCHANT_RETURN_URL_KEY,
                this.getMerchantReturnUrl());
        json.put(Constants.CLIENT_ORIGIN_KEY, this.getClientOrigin());

        return json;
    }

    /**
     * Lists every field in declaration order and wraps string values in single quotes. A null
     * string shows as 'null', so it cannot be told apart from the literal text null.
     */
    @Override
    public String toString() {
        return "RemoteDetails{" +
                "orderNumber='" + orderNumber + '\'' +
                ", merchantSuppressSignup=" + merchantSuppressSignup +
                ", acceptableCards='" + acceptableCards + '\'' +
                ", merchantName='" + merchantName + '\'' +
                ", locale='" + locale + '\'' +
                ", flow='" + flow + '\'' +
                ", checkoutIdentifier='" + checkoutIdentifier + '\'' +
                ", currency=" + currency +
                ", readableAmount='" + readableAmount + '\'' +
                ", amount=" + amount +
                ", authOptions='" + authOptions + '\'' +
                ", walletId='" + walletId + '\'' +
                ", merchantLogoUrl='" + merchantLogoUrl + '\'' +
                ", targetOrigin='" + targetOrigin + '\'' +
                ", checkoutVersion=" + checkoutVersion +
                ", suppressShippingAddress=" + suppressShippingAddress +
                ", oauthToken='" + oauthToken + '\'' +
                ", userId='" + userId + '\'' +
                ", domain='" + domain + '\'' +
                ", cardinalMerchantId='" + cardinalMerchantId + '\'' +
                ", merchantReturnUrl='" + merchantReturnUrl + '\'' +
                ", clientOrigin='" + clientOrigin + '\'' +
                '}';
    }

    /**
     * Single source of the JSON key names used by both parsing and serialisation. The keys mix
     * snake_case and camelCase, so each must match the incoming spelling exactly; for example,
     * walletId and order_number are both matched case-sensitively.
     */
    private static class Constants {

        private static final String ORDER_NUMBER_KEY = "order_number";
        private static final String MERCHANT_SUPPRESS_SIGNUP_KEY = "merchantSuppressSignup";
        private static final String ACCEPTABLE_CARDS_KEY = "acceptable_cards";
        private static final String MERCHANT_NAME_KEY = "merchant_name";
        private static final String LOCALE_KEY = "locale";
        private static final String FLOW_KEY = "flow";
        private static final String CHECKOUT_IDENTIFIER = "checkout_identifier";
        private static final String CURRENCY_KEY = "currency";
        private static final String READABLE_AMOUNT_KEY = "readableAmount";
        private static final String AMOUNT_KEY = "amount";
        private static final String AUTH_OPTION_KEY = "auth_options";
        private static final String WALLET_ID_KEY = "walletId";
        private static final String MERCHANT_LOGO_URL_KEY = "merchant_logo_url";
        private static final String TARGET_ORIGIN_KEY = "targetOrigin";
        private static final String CHECKOUT_VERSION_KEY = "checkout_version";
        private static final String SUPPRESS_SHIPPING_ADDRESS_KEY = "suppress_shipping_address";
        private static final String OAUTH_TOKEN_KEY = "oauth_token";
        private static final String USER_ID_KEY = "userId";
        private static final String DOMAIN_KEY = "domain";
        private static final String CARDINAL_MERCHANT_ID_KEY = "cardinal_merchant_id";
        private static final String MERCHANT_RETURN_URL_KEY = "merchant_return_url";
        private static final String CLIENT_ORIGIN_KEY = "clientOrigin";

    }
}
