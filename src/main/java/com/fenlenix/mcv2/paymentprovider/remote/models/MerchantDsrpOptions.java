/*
 * Wraps the list of MerchantDsrpOption entries stored under the JSON key option, parsing each
 * array element in order and writing them back as an array.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantDsrpOptions {

    private List<MerchantDsrpOption> option;

    public List<MerchantDsrpOption> getOption() {
        return option;
    }

    public void setOption(List<MerchantDsrpOption> option) {
        this.option = option;
    }

    public static MerchantDsrpOptions fromJSON(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        JSONArray dsrpOptionList = json.optJSONArray(Constants.DSRPOPTION_KEY);
        MerchantDsrpOptions merchantDsrpOptions = new MerchantDsrpOptions();
        // The list is always created, so a parsed object never has a null list. A missing or
        // non-array option key leaves it empty.
        merchantDsrpOptions.option = new ArrayList<>();
        for (int i = 0; dsrpOptionList != null && i < dsrpOptionList.length(); i++) {
            // getJSONObject throws when an element is not an object, so one bad element fails the
            // whole parse.
            merchantDsrpOptions.option.add(MerchantDsrpOption.fromJSON(dsrpOptionList.getJSONObject(i)));
        }
        return merchantDsrpOptions;
    }

    public JSONObject toJSON() throws JSONException {
        // Stays null unless there is at least one option, so callers must handle a null result.
        JSONObject json = null;
        if (option != null && !option.isEmpty()) {
            json = new JSONObject();
            JSONArray optionsJSON = new JSONArray();
            for (MerchantDsrpOption merchantDsrpOption : option) {
                optionsJSON.put(merchantDsrpOption.toJSON());
            }
            json.put(Constants.DSRPOPTION_KEY, optionsJSON);

        }

        return json;
    }

    private static class Constants {
        private static final String DSRPOPTION_KEY = "option";
    }
}
