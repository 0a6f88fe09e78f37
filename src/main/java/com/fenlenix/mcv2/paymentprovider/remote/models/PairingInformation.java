/*
 * Groups a Merchant and a Pairing under the keys merchant and pairing, delegating parsing and
 * writing to their own fromJSON and toJSON methods.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import org.json.JSONException;
import org.json.JSONObject;

public class PairingInformation {

    private Merchant merchant;

    private Pairing pairing;

    public Merchant getMerchant() {
        return merchant;
    }

    public void setMerchant(Merchant merchant) {
        this.merchant = merchant;
    }

    public Pairing getPairing() {
        return pairing;
    }

    public void setPairing(Pairing pairing) {
        this.pairing = pairing;
    }

    /**
     * Either child may be null when its key is absent, because optJSONObject yields null and each
     * child's fromJSON returns null for it. A pairing object that lacks pairingId, status or
     * pairingToken makes the whole call throw JSONException.
     */
    public static PairingInformation fromJSON(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        PairingInformation pairingInformation = new PairingInformation();
        pairingInformation.merchant = Merchant.fromJSON(json.optJSONObject(Constants.MERCHANT_KEY));
        pairingInformation.pairing = Pairing.fromJSON(json.optJSONObject(Constants.PAIRING_KEY));

        return pairingInformation;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // Absent children are skipped, so the output may be an empty object.
        if (merchant != null) {
            json.put(Constants.MERCHANT_KEY, merchant.toJSON());
        }
        if (pairing != null) {
            json.put(Constants.PAIRING_KEY, pairing.toJSON());
        }

        return json;
    }

    private static class Constants {
        private static String MERCHANT_KEY = "merchant";
        private static String PAIRING_KEY = "pairing";
    }
}
