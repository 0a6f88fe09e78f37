/*
 * Holds a logo's ref, url and alternate text and converts it to and from an org.json object using
 * the three keys in Constants. fromJSON and toJSON use the same keys, so a logo written by one can
 * be read back by the other.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Logo {

    private String ref;

    private String url;

    private String alternateText;

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAlternateText() {
        return alternateText;
    }

    public void setAlternateText(String alternateText) {
        this.alternateText = alternateText;
    }

    /**
     * Returns null for a null input, so callers can pass an optJSONObject result straight in. A
     * missing key becomes an empty string rather than null because optString is used.
     */
    public static Logo fromJSON(JSONObject json) {
        if (json == null) {
            return null;
        }

        Logo logo = new Logo();
        logo.ref = json.optString(Constants.REF_KEY);
        logo.url = json.optString(Constants.URL_KEY);
        logo.alternateText = json.optString(Constants.ALTERNATE_TEXT_KEY);

        return logo;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(Constants.REF_KEY, ref);
        json.put(Constants.URL_KEY, url);
        json.put(Constants.ALTERNATE_TEXT_KEY, alternateText);

        return json;
    }

    private static class Constants {
        private static final String REF_KEY = "ref";
        private static final String URL_KEY = "url";
        private static final String ALTERNATE_TEXT_KEY = "alternateText";
    }
}
