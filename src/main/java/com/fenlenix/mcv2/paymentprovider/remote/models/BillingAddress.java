/*
 * Pairs an Address with billing metadata (default flag, alias, id) and maps it to and from JSON,
 * singly or as arrays, handing the nested address to Address.fromJSON and Address.toJSON.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingAddress {

    //region Getters and setters
    private Boolean isDefault;
    private Address address;
    private String alias;
    private String billingId;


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

    public String getBillingId() {
        return billingId;
    }

    public void setBillingId(String billingId) {
        this.billingId = billingId;
    }
    //endregion

    private static class Constants {
        //region JSON keys
        private static final String IS_DEFAULT_KEY = "isDefault";
        private static final String ADDRESS_KEY = "address";
        private static final String ALIAS_KEY = "alias";
        private static final String BILLING_ID_KEY = "billingId";
        //endregion

    }

    /**
     * billingId is required and throws JSONException when absent. isDefault falls back to false
     * and alias to an empty string, so isDefault is never null after parsing. A missing or
     * non-object address key yields a null address.
     */
    public static BillingAddress fromJSON(JSONObject obj) throws JSONException {
        if (obj == null) {
            return null;
        }
        BillingAddress br = new BillingAddress();
        br.isDefault = obj.optBoolean(Constants.IS_DEFAULT_KEY);
        br.address = Address.fromJSON(obj.optJSONObject(Constants.ADDRESS_KEY));
        br.alias = obj.optString(Constants.ALIAS_KEY);
        br.billingId = obj.getString(Constants.BILLING_ID_KEY);
        return br;
    }

    /**
     * A null address is skipped, and a null isDefault, alias or billingId drops its key because
     * put with null removes it.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(Constants.IS_DEFAULT_KEY, isDefault);
        if (address != null) {
            obj.put(Constants.ADDRESS_KEY, address.toJSON());
        }
        obj.put(Constants.ALIAS_KEY, alias);
        obj.put(Constants.BILLING_ID_KEY, billingId);
        return obj;
    }

    /**
     * A null array gives null; otherwise each element must be a JSON object, or getJSONObject
     * throws JSONException.
     */
    public static List<BillingAddress> getBillingAddressListFromJSON(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return null;
        }
        List<BillingAddress> billingAddresses = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            BillingAddress billingAddress = fromJSON(jsonObject);
            billingAddresses.add(billingAddress);
        }
        return billingAddresses;
    }

    /**
     * Mirror of the list reader: a null list gives null, an empty list gives an empty array, and a
     * null element throws NullPointerException from br.toJSON().
     */
    public static JSONArray toJSONArray(List<BillingAddress> data) throws JSONException {
        if (data == null) {
            return null;
        }
        JSONArray arr = new JSONArray();
        for (BillingAddress br : data) {
            arr.put(br.toJSON());
        }
        return arr;
    }

}
