/*
 * Combines a Contact and an Address for one customer and maps the pair to and from a JSON object
 * with contact and address keys.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInformation {

    private Contact contact;
    private Address address;

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    private static class Constants {

        private static final String CONTACT_KEY = "contact";
        private static final String ADDRESS_KEY = "address";

    }

    public static CustomerInformation fromJSON(JSONObject obj) throws JSONException {
        if (obj == null) {
            return null;
        }

        CustomerInformation customerInformation = new CustomerInformation();
        customerInformation.setContact(Contact.fromJSON(obj.optJSONObject(Constants.CONTACT_KEY)));
        // A missing address key yields a null address through the null guard in Address.fromJSON.
        customerInformation.setAddress(Address.fromJSON(obj.optJSONObject(Constants.ADDRESS_KEY)));
        return customerInformation;
    }

    /**
     * Both contact and address are dereferenced, so both must be non-null or this throws
     * NullPointerException. An object parsed without the address key cannot be written back.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject customerJson = new JSONObject();
        customerJson.put(Constants.CONTACT_KEY, contact.toJSON());
        customerJson.put(Constants.ADDRESS_KEY, address.toJSON());
        return customerJson;
    }
}
