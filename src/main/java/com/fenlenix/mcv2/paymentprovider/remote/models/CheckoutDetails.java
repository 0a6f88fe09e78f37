/*
 * Extends RemoteDetails with a requestPairing flag, adding it on top of the inherited JSON read
 * and write, and decides whether pairing should accompany a checkout.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutDetails extends RemoteDetails {

    private static class Constants {

        //region JSON keys
        private static final String REQUEST_PAIRING = "requestPairing";
        //endregion

        //region Stuff
        private static final String FLOW_CHECKOUT = "checkout";
        //endregion


    }

    private boolean requestPairing;

    public static CheckoutDetails fromJSON(JSONObject detailsJson) throws JSONException {
        if (detailsJson == null) {
            return null;
        }

        // Inherited fields are filled first by remoteDetailsfromJSON; requestPairing then defaults
        // to false when absent.
        CheckoutDetails details = new CheckoutDetails();
        details.remoteDetailsfromJSON(detailsJson);
        details.requestPairing = detailsJson.optBoolean(Constants.REQUEST_PAIRING, false);
        return details;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put(Constants.REQUEST_PAIRING, requestPairing);
        return json;
    }

    @Override
    public String toString() {
        return "CheckoutDetails{} " + super.toString();
    }

    /**
     * Indicates if pairing is requested to be performed along the checkout process
     */
    public boolean isPairingRequestedWithCheckout() {
        // True only when flow is "checkout" and requestPairing is set. For example, flow
        // "checkout" with requestPairing false gives false, as does any other flow.
        return getFlow() != null && Constants.FLOW_CHECKOUT.equals(getFlow()) && requestPairing;
    }

}
