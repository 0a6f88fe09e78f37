/*
 * Holds a contact read from JSON: fromJSON is the only way to fill the fields, the getters read
 * them, and toJSON writes them back under the same keys. A Contact made with new has every field
 * null.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customer contact details, converted to and from JSON using the keys in Constants.
 */
public class Contact {

    //region Getters
    private String firstName;
    private String lastName;
    private String email;
    private String country;
    private String dateOfBirth;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getCountry() {
        return country;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }
    //endregion

    private static class Constants {
        //region JSON keys
        private static final String FIRST_NAME_KEY = "firstName";
        private static final String LAST_NAME_KEY = "lastName";
        private static final String EMAIL_KEY = "email";
        private static final String COUNTRY_KEY = "country";
        private static final String DATE_OF_BIRTH_KEY = "dateOfBirth";
        //endregion
    }

    /**
     * Every field uses optString, so a missing key becomes an empty string.
     */
    public static Contact fromJSON(JSONObject obj) throws JSONException {
        // A null object gives a null Contact rather than an empty one, so callers must check the
        // result.
        if (obj == null) {
            return null;
        }
        Contact contact = new Contact();
        contact.firstName = obj.optString(Constants.FIRST_NAME_KEY);
        contact.lastName = obj.optString(Constants.LAST_NAME_KEY);
        contact.email = obj.optString(Constants.EMAIL_KEY);
        contact.country = obj.optString(Constants.COUNTRY_KEY);
        // The date of birth stays the text that was sent; nothing here parses or checks its
        // format.
        contact.dateOfBirth = obj.optString(Constants.DATE_OF_BIRTH_KEY);
        return contact;
    }

    /**
     * org.json's put drops a key whose value is null, so fields never filled are left out; after
     * fromJSON they are "" instead and are written as empty strings.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(Constants.FIRST_NAME_KEY, firstName);
        obj.put(Constants.LAST_NAME_KEY, lastName);
        obj.put(Constants.EMAIL_KEY, email);
        obj.put(Constants.COUNTRY_KEY, country);
        obj.put(Constants.DATE_OF_BIRTH_KEY, dateOfBirth);
        return obj;
    }
}
