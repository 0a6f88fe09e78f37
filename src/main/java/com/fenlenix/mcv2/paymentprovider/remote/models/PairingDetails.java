/*
 * Extends RemoteDetails with pairing request fields: a request token, three Boolean flags and a
 * requested data types string. fromJSON first lets the superclass fill its part from the same JSON
 * object through remoteDetailsfromJSON, then reads its own keys. toJSON starts from the
 * superclass's JSON and adds its keys to it, and toString appends the superclass's text. Pairing
 * parses this object from its details key.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import org.json.JSONException;
import org.json.JSONObject;

public class PairingDetails extends RemoteDetails{

    private String pairingRequestToken;

    private Boolean requestPairing;

    private Boolean requestExpressCheckout;

    private Boolean authenticated;

    private String requestedDataTypes;

    public String getPairingRequestToken() {
        return pairingRequestToken;
    }

    public void setPairingRequestToken(String pairingRequestToken) {
        this.pairingRequestToken = pairingRequestToken;
    }

    public Boolean getRequestPairing() {
        return requestPairing;
    }

    public void setRequestPairing(Boolean requestPairing) {
        this.requestPairing = requestPairing;
    }

    public Boolean getRequestExpressCheckout() {
        return requestExpressCheckout;
    }

    public void setRequestExpressCheckout(Boolean requestExpressCheckout) {
        this.requestExpressCheckout = requestExpressCheckout;
    }

    public Boolean getAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(Boolean authenticated) {
        this.authenticated = authenticated;
    }

    public String getRequestedDataTypes() {
        return requestedDataTypes;
    }

    public void setRequestedDataTypes(String requestedDataTypes) {
        this.requestedDataTypes = requestedDataTypes;
    }

    public static PairingDetails fromJSON(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        PairingDetails pairingDetails = new PairingDetails();
        // The inherited fields are read from the same object as the subclass keys, so the two sets
        // of keys share one JSON namespace.
        pairingDetails.remoteDetailsfromJSON(json);
        pairingDetails.pairingRequestToken = json.optString(Constants.PAIRING_REQUEST_TOKEN_KEY);
        // Missing flags default to false, so none of the three Boolean fields is null after
        // parsing; missing strings become empty strings.
        pairingDetails.requestPairing = json.optBoolean(Constants.REQUEST_PAIRING_KEY, false);
        pairingDetails.requestExpressCheckout = json.optBoolean(Constants.REQUEST_EXPRESS_CHECKOUT_KEY, false);
        pairingDetails.authenticated = json.optBoolean(Constants.AUTHENTICATED_KEY, false);
        pairingDetails.requestedDataTypes = json.optString(Constants.REQUESTED_DATA_TYPES_KEY);

        return pairingDetails;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // The keys put here replace any same-named key already in the superclass's object, and a
        // null field removes its key rather than writing null.
        JSONObject json = super.toJSON();
        json.put(Constants.PAIRING_REQUEST_TOKEN_KEY, pairingRequestToken);
        json.put(Constants.REQUEST_PAIRING_KEY, requestPairing);
        json.put(Constants.AUTHENTICATED_KEY, authenticated);
        json.put(Constants.REQUESTED_DATA_TYPES_KEY, requestedDataTypes);
        json.put(Constants.REQUEST_EXPRESS_CHECKOUT_KEY, requestExpressCheckout);

        return json;
    }

    /**
     * Prints the subclass fields first and the superclass's text after them.
     */
    @Override
    public String toString() {
        return "PairingDetails{" +
                "pairingRequestToken='" + pairingRequestToken + '\'' +
                ", requestPairing=" + requestPairing +
                ", requestExpressCheckout=" + requestExpressCheckout +
                ", authenticated=" + authenticated +
                ", requestedDataTypes='" + requestedDataTypes + '\'' +
                "} " + super.toString();
    }

    private static class Constants {
        private static final String PAIRING_REQUEST_TOKEN_KEY = "pairingRequestToken";
        private static final String REQUEST_PAIRING_KEY = "requestPairing";
        private static final String REQUEST_EXPRESS_CHECKOUT_KEY = "requestExpressCheckout";
        private static final String AUTHENTICATED_KEY = "authenticated";
        private static final String REQUESTED_DATA_TYPES_KEY = "requestedDataTypes";
    }
}
