/*
 * A model with no fields; fromJSON returns null for a null input and otherwise a new empty
 * instance, ignoring every key in the object.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import org.json.JSONException;
import org.json.JSONObject;

public class MasterpassUser {

    public static MasterpassUser fromJSON(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        MasterpassUser user = new MasterpassUser();

        return user;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = null;

        return json;
    }
}
