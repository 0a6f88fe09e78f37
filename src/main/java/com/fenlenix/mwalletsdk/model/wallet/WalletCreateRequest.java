package com.fenlenix.mwalletsdk.model.wallet;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Describes parameters to be forwarded during wallet creation.
 * <p>Many consecutive arguments can be forwarded - each one of them will refer to the respective parameter by its respective key.</p>
 *
 */
public class WalletCreateRequest {

    /**
     * One map holds values of every type. Adding a key again replaces the earlier value, even if
     * the new value has a different type.
     */
    private Map<String, Object> parameters;
    private String termsAndConditionsId;

    /**
     * Parameters start empty. The terms-and-conditions ID is kept apart from them.
     */
    public WalletCreateRequest(String termsAndConditionsId) {
        this.termsAndConditionsId = termsAndConditionsId;
        this.parameters = new HashMap<>();
    }

    public void addParameter(String key, String value) {
        this.parameters.put(key, value);
    }

    public void addParameter(String key, Integer value) {
        this.parameters.put(key, value);
    }

    public void addParameter(String key, Double value) {
        this.parameters.put(key, value);
    }

    public void addParameter(String key, Object value) {
        this.parameters.put(key, value);
    }

    /**
     * The typed getters cast without checking. A key stored with another type throws
     * ClassCastException, and a missing key returns null.
     */
    public String getParameterAsString(String key) {
        return (String) this.parameters.get(key);
    }

    public Integer getParameterAsInteger(String key) {
        return (Integer) this.parameters.get(key);
    }

    public Double getParameterAsDouble(String key) {
        return (Double) this.parameters.get(key);
    }

    public Object getParameter(String key) {
        return this.parameters.get(key);
    }

    /**
     * Retrieves a JSON representation of the current {@link WalletCreateRequest} object.
     *
     * @return JSON-format of current {@link WalletCreateRequest} data object.
     */
    public JSONObject asJSON() {
        // Only the parameters go into the JSON. The terms-and-conditions ID is not included.
        JSONObject params = new JSONObject(this.parameters);
        return params;
    }

    /**
     * Retrieves the ID of the terms and conditions to be used during creating this wallet.
     *
     * @return Terms and conditions ID
     */
    public String getTermsAndConditionsId() {
        return termsAndConditionsId;
    }

    /**
     * Sets the ID of the terms and conditions document that has been previously fetched and validated by the user.
     *
     * @param termsAndConditionsId ID to take in consideration
     */
    public void setTermsAndConditionsId(String termsAndConditionsId) {
        this.termsAndConditionsId = termsAndConditionsId;
    }

    @Override
    public String toString() {
        return "WalletCreateRequest{" +
                "parameters=" + parameters +
                ", termsAndConditionsId='" + termsAndConditionsId + '\'' +
                '}';
    }
}
