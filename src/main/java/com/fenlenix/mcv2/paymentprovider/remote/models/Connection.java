/*
 * Describes one merchant connection, with merchant name, URL, connected-since text, logo and
 * one-click flags, and converts it to and from JSON. Connections uses fromJSONArray to build its
 * list, and toJSON produces the object form that fromJSON reads.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connection {

    //region Getters and setters
    private String connectionId;
    private String merchantName;
    private String merchantUrl;
    private String connectedSinceDate;
    private Logo logo;
    private Boolean oneClickSupported;
    private Boolean oneClickEnabled;

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMerchantUrl() {
        return merchantUrl;
    }

    public void setMerchantUrl(String merchantUrl) {
        this.merchantUrl = merchantUrl;
    }

    public String getConnectedSinceDate() {
        return connectedSinceDate;
    }

    public void setConnectedSinceDate(String connectedSinceDate) {
        this.connectedSinceDate = connectedSinceDate;
    }

    public Logo getLogo() {
        return logo;
    }

    public void setLogo(Logo logo) {
        this.logo = logo;
    }

    public Boolean getOneClickSupported() {
        return oneClickSupported;
    }

    public void setOneClickSupported(Boolean oneClickSupported) {
        this.oneClickSupported = oneClickSupported;
    }

    public Boolean getOneClickEnabled() {
        return oneClickEnabled;
    }

    public void setOneClickEnabled(Boolean oneClickEnabled) {
        this.oneClickEnabled = oneClickEnabled;
    }
    //endregion

    private static class Constants {
        //region JSON keys
        private static final String CONNECTION_ID_KEY = "connectionId";
        private static final String MERCHANT_NAME_KEY = "merchantName";
        private static final String MERCHANT_URL_KEY = "merchantUrl";
        private static final String CONNECTED_SINCE_DATE_KEY = "connectedSinceDate";
        private static final String LOGO_KEY = "logo";
        private static final String ONE_CLICK_SUPPORTED_KEY = "oneClickSupported";
        private static final String ONE_CLICK_ENABLED_KEY = "oneClickEnabled";
        //endregion

    }

    /**
     * Returns null for a null object, so callers can pass optJSONObject results straight through.
     */
    public static Connection fromJSON(JSONObject obj) throws JSONException {
        if (obj == null) {
            return null;
        }
        Connection connection = new Connection();
        // connectionId is the only required key and throws JSONException when missing.
        connection.connectionId = obj.getString(Constants.CONNECTION_ID_KEY);
        // A missing name, URL or date becomes an empty string; the date is kept as raw text and is
        // not parsed.
        connection.merchantName = obj.optString(Constants.MERCHANT_NAME_KEY);
        connection.merchantUrl = obj.optString(Constants.MERCHANT_URL_KEY);
        connection.connectedSinceDate = obj.optString(Constants.CONNECTED_SINCE_DATE_KEY);
        // Logo.fromJSON receives null when the logo key is absent or not an object.
        connection.logo = Logo.fromJSON(obj.optJSONObject(Constants.LOGO_KEY));
        // Both one-click flags default to false, so after parsing they are never null even though
        // the fields are Boolean.
        connection.oneClickSupported = obj.optBoolean(Constants.ONE_CLICK_SUPPORTED_KEY, false);
        connection.oneClickEnabled = obj.optBoolean(Constants.ONE_CLICK_ENABLED_KEY, false);
        return connection;
    }

    /**
     * A null array gives null; elements are parsed in order, and a non-object element throws
     * JSONException from getJSONObject.
     */
    public static List<Connection> fromJSONArray(JSONArray arr) throws JSONException {
        if (arr == null) {
            return null;
        }
        List<Connection> connections = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            Connection connection = fromJSON(arr.getJSONObject(i));
            connections.add(connection);
        }
        return connections;
    }

    /**
     * Keys whose field is null are dropped by put, and logo is written only when present. A parsed
     * instance therefore writes its empty strings and false flags back explicitly.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(Constants.CONNECTION_ID_KEY, connectionId);
        obj.put(Constants.MERCHANT_NAME_KEY, merchantName);
        obj.put(Constants.MERCHANT_URL_KEY, merchantUrl);
        obj.put(Constants.CONNECTED_SINCE_DATE_KEY, connectedSinceDate);
        if (logo != null) {
            obj.put(Constants.LOGO_KEY, logo.toJSON());
        }
        obj.put(Constants.ONE_CLICK_SUPPORTED_KEY, oneClickSupported);
        obj.put(Constants.ONE_CLICK_ENABLED_KEY, oneClickEnabled);
        return obj;
    }
}
