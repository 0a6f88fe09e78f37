/*
 * Holds the Base64 unpredictable number text and an optional MerchantDsrpOptions and maps both to
 * and from JSON; Merchant reads the number and the options through this object.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantDsrp {

    private String unpredictableNumber;

    private MerchantDsrpOptions dsrpoptions;

    public String getUnpredictableNumber() {
        return unpredictableNumber;
    }

    public void setUnpredictableNumber(String unpredictableNumber) {
        this.unpredictableNumber = unpredictableNumber;
    }

    public MerchantDsrpOptions getDsrpoptions() {
        return dsrpoptions;
    }

    public void setDsrpoptions(MerchantDsrpOptions dsrpoptions) {
        this.dsrpoptions = dsrpoptions;
    }

    /**
     * A missing unpredictableNumber becomes an empty string. A missing dsrpoptions object gives
     * null, since MerchantDsrpOptions.fromJSON returns null on null.
     */
    public static MerchantDsrp fromJSON(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        MerchantDsrp merchantDsrp = new MerchantDsrp();
        merchantDsrp.unpredictableNumber = json.optString(MerchantDsrp.Constants.UNPREDICTABLE_NUMBER_KEY);
        merchantDsrp.dsrpoptions = MerchantDsrpOptions.fromJSON(json.optJSONObject(MerchantDsrp.Constants.DSRPOPTIONS_KEY));
        return merchantDsrp;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(MerchantDsrp.Constants.UNPREDICTABLE_NUMBER_KEY, unpredictableNumber);

        // MerchantDsrpOptions.toJSON returns null for an empty list, and put with null drops the
        // key. Empty options are therefore not written, and they read back as null.
        if (dsrpoptions != null) {
            json.put(MerchantDsrp.Constants.DSRPOPTIONS_KEY, dsrpoptions.toJSON());
        }

        return json;
    }

    private static class Constants {
        private static final String UNPREDICTABLE_NUMBER_KEY = "unpredictableNumber";
        private static final String DSRPOPTIONS_KEY = "dsrpoptions";
    }
}
