/*
 * Contract for turning one JSONObject into a model; BaseCardParser implements it for cards.
 */
package com.fenlenix.mwalletsdk.model;

import org.json.JSONObject;

public interface JSONParser<T> {
    T parse(JSONObject data);
}
