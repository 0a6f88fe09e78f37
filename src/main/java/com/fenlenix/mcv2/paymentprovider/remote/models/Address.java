/*
 * Holds one postal address and converts it to and from org.json objects, either singly or in
 * lists. Parsing goes from a list string to a JSONArray and then sends each JSONObject through
 * fromJSON(JSONObject), the one place that decides which keys are required and which are optional.
 * Both the String overload and the list reader funnel into it. Writing goes the other way through
 * toJSON or toJSONObject, which emit the same keys. Instances are plain mutable holders with no
 * shared state.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Address {

    //region Getters and setters
    private String addressId;
    private String city;
    private String country;
    private String countrySub;
    private String line1;
    private String line2;
    private String line3;
    private String zip;

    public String getAddressId() {
        return addressId;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountrySub() {
        return countrySub;
    }

    public void setCountrySub(String countrySub) {
        this.countrySub = countrySub;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getLine3() {
        return line3;
    }

    public void setLine3(String line3) {
        this.line3 = line3;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }
    //endregion

    private static class Constants {
        //region JSON keys
        private static final String ADDRESS_ID_KEY = "addressId";
        private static final String CITY_KEY = "city";
        private static final String COUNTRY_KEY = "country";
        private static final String COUNTRY_SUB_KEY = "countrySub";
        private static final String LINE_1_KEY = "line1";
        private static final String LINE_2_KEY = "line2";
        private static final String LINE_3_KEY = "line3";
        private static final String ZIP_KEY = "zip";
        //endregion
    }


    public JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(Constants.ADDRESS_ID_KEY, addressId);
        obj.put(Constants.CITY_KEY, city);
        obj.put(Constants.COUNTRY_KEY, country);
        obj.put(Constants.COUNTRY_SUB_KEY, countrySub);
        obj.put(Constants.LINE_1_KEY, line1);
        obj.put(Constants.LINE_2_KEY, line2);
        obj.put(Constants.LINE_3_KEY, line3);
        obj.put(Constants.ZIP_KEY, zip);
        return obj;
    }


    /**
     * Serializes a list to a JSON array string; a null list gives null and an empty list gives
     * "[]". Any exception while building, such as a null element or a JSONException, is caught and
     * null is returned instead of a partial array.
     */
    public static String getAddressListStringFromArray(List<Address> addressList) {
        if (addressList == null) {
            return null;
        }

        try {
            JSONArray jsonArray = new JSONArray();
            for (Address address : addressList) {
                jsonArray.put(address.toJSONObject());
            }
            return jsonArray.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses a JSON array string of address objects in order; null input gives null and "[]" gives
     * an empty list. Throws JSONException if the text is not an array, if an element is not an
     * object, or if an element lacks country.
     */
    public static List<Address> getAddressListFromJSON(String addressListJSON) throws JSONException {
        if (addressListJSON == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray(addressListJSON);
        List<Address> addressList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Address address = fromJSON(jsonObject);
            addressList.add(address);
        }
        return addressList;
    }

    public static Address fromJSON(String addressJSON) throws JSONException {
        if (addressJSON == null) {
            return null;
        }
        return fromJSON(new JSONObject(addressJSON));
    }

    /**
     * Only country is required: getString throws JSONException when it is missing. Every other key
     * is read with optString, which yields an empty string when absent. So {"country":"US"} parses
     * to an address whose city, zip and lines are all "" and never null.
     */
    public static Address fromJSON(JSONObject obj) throws JSONException {
        if (obj == null) {
            return null;
        }
        Address address = new Address();
        address.addressId = obj.optString(Constants.ADDRESS_ID_KEY);
        address.city = obj.optString(Constants.CITY_KEY);
        address.country = obj.getString(Constants.COUNTRY_KEY);
        address.countrySub = obj.optString(Constants.COUNTRY_SUB_KEY);
        address.line1 = obj.optString(Constants.LINE_1_KEY);
        address.line2 = obj.optString(Constants.LINE_2_KEY);
        address.line3 = obj.optString(Constants.LINE_3_KEY);
        address.zip = obj.optString(Constants.ZIP_KEY);
        return address;
    }

    /**
     * Null fields are left out of the result, since JSONObject.put with a null value removes the
     * key; reading that output back turns those fields into empty strings.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(Constants.ADDRESS_ID_KEY, addressId);
        obj.put(Constants.CITY_KEY, city);
        obj.put(Constants.COUNTRY_KEY, country);
        obj.put(Constants.COUNTRY_SUB_KEY, countrySub);
        obj.put(Constants.LINE_1_KEY, line1);
        obj.put(Constants.LINE_2_KEY, line2);
        obj.put(Constants.LINE_3_KEY, line3);
        obj.put(Constants.ZIP_KEY, zip);
        return obj;
    }

}
