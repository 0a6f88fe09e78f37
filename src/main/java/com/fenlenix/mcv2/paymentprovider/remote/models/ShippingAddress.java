/*
 * Converts lists of shipping addresses between JSON arrays and Java objects.
 * getShippingAddressListFromJSON walks the array and builds each entry through the private
 * fromJSON, and toJSONArray calls toJSON on each entry. Both directions keep list order, return
 * null for a null input, and share the key names in the nested Constants class. The nested address
 * object is handed to Address in both directions.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShippingAddress {

    private Address address;
    private String alias;
    private String name;
    private String phoneNr;
    private String shippingId;
    private Boolean masterpassVerified;
    private Boolean isDefault;

    /**
     * Returns the boxed flag, which stays null until it is set or parsed; unboxing that null into
     * a boolean throws NullPointerException.
     */
    public Boolean isDefault() {
        return isDefault;
    }

    public void setDefault(Boolean aDefault) {
        isDefault = aDefault;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNr() {
        return phoneNr;
    }

    public void setPhoneNr(String phoneNr) {
        this.phoneNr = phoneNr;
    }

    public String getShippingId() {
        return shippingId;
    }

    public void setShippingId(String shippingId) {
        this.shippingId = shippingId;
    }

    public Boolean getMasterpassVerified() {
        return masterpassVerified;
    }

    public void setMasterpassVerified(Boolean masterpassVerified) {
        this.masterpassVerified = masterpassVerified;
    }

    public static List<ShippingAddress> getShippingAddressListFromJSON(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) return null;

        List<ShippingAddress> shippingAddresses = new ArrayList<>();
        // Every element must be a JSON object, because getJSONObject throws JSONException
        // otherwise, and the entries built so far are discarded with the exception.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject addressObject = jsonArray.getJSONObject(i);

            shippingAddresses.add(fromJSON(addressObject));
        }

        return shippingAddresses;
    }

    /**
     * shippingId and isDefault are required, because getString and getBoolean throw JSONException
     * when they are missing. alias, name and phoneNr fall back to an empty string, and the
     * verified flag falls back to false.
     */
    private static ShippingAddress fromJSON(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) return null;
        ShippingAddress shippingAddress = new ShippingAddress();

        // optJSONObject yields null when the key is missing or is not an object, and that null is
        // passed straight to Address.fromJSON.
        Address address = Address.fromJSON(jsonObject.optJSONObject(Constants.ADDRESS_KEY));
        shippingAddress.setAddress(address);

        shippingAddress.setAlias(jsonObject.optString(Constants.ALIAS_KEY));
        shippingAddress.setName(jsonObject.optString(Constants.NAME_KEY));
        shippingAddress.setPhoneNr(jsonObject.optString(Constants.PHONE_NR_KEY));
        shippingAddress.setShippingId(jsonObject.getString(Constants.SHIPPING_ID_KEY));
        shippingAddress.setMasterpassVerified(jsonObject.optBoolean(Constants.MASTERPASS_VERIFIED));
        // getBoolean accepts a JSON boolean or the strings "true" and "false" in any case; other
        // values make it throw.
        shippingAddress.setDefault(jsonObject.getBoolean(Constants.IS_DEFAULT_KEY));

        return shippingAddress;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        // The address entry is written only when one is set. The later puts drop null fields,
        // because JSONObject.put with null removes the key. So an unset shippingId or isDefault
        // yields JSON that fromJSON would reject.
        if (this.address != null) {
            json.put(Constants.ADDRESS_KEY, this.address.toJSON());
        }
        json.put(Constants.ALIAS_KEY, this.alias);
        json.put(Constants.NAME_KEY, this.name);
        json.put(Constants.PHONE_NR_KEY, this.phoneNr);
        json.put(Constants.SHIPPING_ID_KEY, this.shippingId);
        json.put(Constants.MASTERPASS_VERIFIED, this.masterpassVerified);
        json.put(Constants.IS_DEFAULT_KEY, this.isDefault);

        return json;
    }

    /**
     * Element i of the returned array is the JSON form of element i of the list, so a list of two
     * addresses yields a two-element array in the same order.
     */
    public static JSONArray toJSONArray(List<ShippingAddress> shippingAddress) throws JSONException {
        if (shippingAddress == null) return null;
        JSONArray json = new JSONArray();

        for (ShippingAddress address : shippingAddress) {
            json.put(address.toJSON());
        }

        return json;
    }

    private static class Constants {
        private static final String ADDRESS_KEY = "address";
        private static final String ALIAS_KEY = "alias";
        private static final String NAME_KEY = "name";
        private static final String PHONE_NR_KEY = "phoneNr";
        private static final String SHIPPING_ID_KEY = "shippingId";
        private static final String MASTERPASS_VERIFIED = "masterpassVerified";
        private static final String IS_DEFAULT_KEY = "isDefault";
    }
}
