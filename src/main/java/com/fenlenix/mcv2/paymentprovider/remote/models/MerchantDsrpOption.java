/*
 * Pairs a brand id with an acceptance type and maps them to and from a JSON object;
 * MerchantDsrpOptions builds one of these for each array element.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantDsrpOption {

    private String brandId;

    private String acceptanceType;

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getAcceptanceType() {
        return acceptanceType;
    }

    public void setAcceptanceType(String acceptanceType) {
        this.acceptanceType = acceptanceType;
    }

    public static MerchantDsrpOption fromJSON(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        MerchantDsrpOption merchantDsrpOption = new MerchantDsrpOption();
        // brandId is required: getString throws JSONException when the key is missing, which
        // aborts parsing of the whole enclosing options list and merchant. A missing
        // acceptanceType only yields an empty string.
        merchantDsrpOption.brandId = json.getString(Constants.BRAND_ID_KEY);
        merchantDsrpOption.acceptanceType = json.optString(Constants.ACCEPTANCE_KEY);

        return merchantDsrpOption;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(Constants.BRAND_ID_KEY, brandId);
        json.put(Constants.ACCEPTANCE_KEY, acceptanceType);

        return json;
    }

    private static class Constants {
        private static final String BRAND_ID_KEY = "brandId";
        private static final String ACCEPTANCE_KEY = "acceptanceType";
    }
}
