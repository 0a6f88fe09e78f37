/*
 * Describes a merchant read from a remote JSON object: plain string fields, a nested Logo, a
 * nested MerchantDsrp tree and two flags. fromJSON builds the whole tree by delegating to
 * Logo.fromJSON and MerchantDsrp.fromJSON, and toJSON writes it back under the same keys. Two
 * derived getters read through the dsrp tree: getUnpredictableNumber decodes its Base64 text into
 * a number, and getAcceptanceType picks an acceptance type from its option list. Both return null
 * whenever any link in that chain is absent.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Merchant {

    private String name;

    private String displayName;

    private String merchantType;

    private String productionUrl;

    private String cardinalMerchantId;

    private String authOptions;

    private String sandboxUrl;

    private String merchantCheckoutId;

    private Logo logo;

    /**
     * Backing field for both getDSRP/setDSRP and getIsDSRP/setIsDSRP; the two pairs read and write
     * the same value.
     */
    private Boolean isDSRP;

    private MerchantDsrp dsrp;

    private String country;

    private Boolean suppressSignUp;

    public Logo getLogo() {
        return logo;
    }

    public void setLogo(Logo logo) {
        this.logo = logo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMerchantType() {
        return merchantType;
    }

    public void setMerchantType(String merchantType) {
        this.merchantType = merchantType;
    }

    public String getProductionUrl() {
        return productionUrl;
    }

    public void setProductionUrl(String productionUrl) {
        this.productionUrl = productionUrl;
    }

    public String getCardinalMerchantId() {
        return cardinalMerchantId;
    }

    public void setCardinalMerchantId(String cardinalMerchantId) {
        this.cardinalMerchantId = cardinalMerchantId;
    }

    public String getAuthOptions() {
        return authOptions;
    }

    public void setAuthOptions(String authOptions) {
        this.authOptions = authOptions;
    }

    public String getSandboxUrl() {
        return sandboxUrl;
    }

    public void setSandboxUrl(String sandboxUrl) {
        this.sandboxUrl = sandboxUrl;
    }

    public String getMerchantCheckoutId() {
        return merchantCheckoutId;
    }

    public void setMerchantCheckoutId(String merchantCheckoutId) {
        this.merchantCheckoutId = merchantCheckoutId;
    }

    public Boolean getDSRP() {
        return isDSRP;
    }

    public void setDSRP(Boolean DSRP) {
        isDSRP = DSRP;
    }

    public Boolean getIsDSRP() {
        return isDSRP;
    }

    public void setIsDSRP(Boolean DSRP) {
        isDSRP = DSRP;
    }

    public MerchantDsrp getDsrp() {
        return dsrp;
    }

    public void setDsrp(MerchantDsrp dsrp) {
        this.dsrp = dsrp;
    }

    /**
     * Null when there is no dsrp object; otherwise the parsed text, which fromJSON sets to an
     * empty string when the key was missing.
     */
    private String getUnpredictableNumberBase64() {
        String result = null;
        if (this.getDsrp() != null) {
            result = this.getDsrp().getUnpredictableNumber();
        }
        return result;
    }

    /**
     * Decodes the Base64 text and reads its first four bytes as a big-endian signed int, then
     * widens it to long; any further bytes are ignored. For example, bytes 00 00 01 00 give 256,
     * and bytes FF FF FF FF give -1 because the sign is kept. Text that decodes to fewer than four
     * bytes makes getInt throw, and the catch turns that into null.
     */
    public Long getUnpredictableNumber() {
        String numberB64 = getUnpredictableNumberBase64();
        if (numberB64 == null) {
            return null;
        }

        Long unpredictableNumber = null;

        try {

            byte[] array = Base64.decode(numberB64, Base64.DEFAULT);
            ByteBuffer bb = ByteBuffer.wrap(array);
            int asInt = bb.getInt();
            unpredictableNumber = (long) asInt;

        } catch (Exception e) {
            // Malformed or too short values yield null
        }

        return unpredictableNumber;
    }

    /**
     * Returns the first non-null acceptanceType in list order, or null if the dsrp chain or its
     * list is missing. Options built by MerchantDsrpOption.fromJSON never hold null here, because
     * optString gives an empty string. So for parsed data the first option's value is returned,
     * even when it is empty. A null list element throws inside the loop, and the exception is
     * logged rather than propagated.
     */
    public String getAcceptanceType() {
        String acceptanceType = null;
        if (this.getDsrp() != null && this.getDsrp().getDsrpoptions() != null && this.getDsrp().getDsrpoptions().getOption() != null) {//Precondition

            try {
                List<MerchantDsrpOption> optionList = this.getDsrp().getDsrpoptions().getOption();

                for (MerchantDsrpOption item : optionList) {
                    if (item.getAcceptanceType() != null) {
                        acceptanceType = item.getAcceptanceType();
                        break;
                    }
                }

            } catch (Exception e) {
                Log.d("getAcceptanceType", e.getMessage(), e);
            }
        }
        return acceptanceType;
    }

    public Boolean getSuppressSignUp() {
        return suppressSignUp;
    }

    public void setSuppressSignUp(Boolean suppressSignUp) {
        this.suppressSignUp = suppressSignUp;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Builds the merchant and its nested objects. A missing logo or dsrp key gives a null field,
     * because the nested fromJSON returns null on null input. Missing string keys become empty
     * strings and missing flags become false. JSONException can still come from the dsrp tree, for
     * example when an option lacks brandId.
     */
    public static Merchant fromJSON(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        Merchant merchant = new Merchant();
        merchant.name = json.optString(Constants.NAME_KEY);
        merchant.displayName = json.optString(Constants.DISPLAY_NAME_KEY);
        merchant.merchantType = json.optString(Constants.MERCHANT_TYPE_KEY);
        merchant.productionUrl = json.optString(Constants.PRODUCTION_URL_KEY);
        merchant.cardinalMerchantId = json.optString(Constants.CARDINAL_MERCHANT_ID_KEY);
        merchant.authOptions = json.optString(Constants.AUTH_OPTION_KEY);
        merchant.sandboxUrl = json.optString(Constants.SANDBOX_URL_KEY);
        merchant.merchantCheckoutId = json.optString(Constants.MERCHANT_CHECKOUT_ID_KEY);
        merchant.logo = Logo.fromJSON(json.optJSONObject(Constants.LOGO_KEY));
        merchant.isDSRP = json.optBoolean(Constants.IS_DSRP_KEY, false);
        merchant.dsrp = MerchantDsrp.fromJSON(json.optJSONObject(Constants.DSRP_KEY));
        merchant.country = json.optString(Constants.COUNTRY_KEY);
        merchant.suppressSignUp = json.optBoolean(Constants.SUPPRESS_SIGNUP_KEY);

        return merchant;
    }

    /**
     * Writes every field back under the same keys that fromJSON reads. With org.json, passing a
     * null value to put removes the key, so unset string fields and flags are left out. logo and
     * dsrp are guarded explicitly because their toJSON would otherwise be called on null.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(Constants.NAME_KEY, name);
        json.put(Constants.DISPLAY_NAME_KEY, displayName);
        json.put(Constants.MERCHANT_TYPE_KEY, merchantType);
        json.put(Constants.PRODUCTION_URL_KEY, productionUrl);
        json.put(Constants.CARDINAL_MERCHANT_ID_KEY, cardinalMerchantId);
        json.put(Constants.AUTH_OPTION_KEY, authOptions);
        json.put(Constants.SANDBOX_URL_KEY, sandboxUrl);
        json.put(Constants.MERCHANT_CHECKOUT_ID_KEY, merchantCheckoutId);

        if (logo != null) {
            json.put(Constants.LOGO_KEY, logo.toJSON());
        }

        json.put(Constants.IS_DSRP_KEY, isDSRP);

        if (dsrp != null) {
            json.put(Constants.DSRP_KEY, dsrp.toJSON());
        }

        json.put(Constants.COUNTRY_KEY, country);
        json.put(Constants.SUPPRESS_SIGNUP_KEY, suppressSignUp);

        return json;
    }

    private static class Constants {
        private static final String NAME_KEY = "name";
        private static final String DISPLAY_NAME_KEY = "displayName";
        private static final String MERCHANT_TYPE_KEY = "merchantType";
        private static final String PRODUCTION_URL_KEY = "productionUrl";
        private static final String CARDINAL_MERCHANT_ID_KEY = "cardinalMerchantId";
        private static final String AUTH_OPTION_KEY = "authOptions";
        private static final String SANDBOX_URL_KEY = "sandboxUrl";
        private static final String MERCHANT_CHECKOUT_ID_KEY = "merchantCheckoutId";
        private static final String LOGO_KEY = "logo";
        private static final String IS_DSRP_KEY = "isDSRP";
        private static final String DSRP_KEY = "dsrp";
        private static final String COUNTRY_KEY = "country";
        private static final String SUPPRESS_SIGNUP_KEY = "suppressSignUp";
    }
}
