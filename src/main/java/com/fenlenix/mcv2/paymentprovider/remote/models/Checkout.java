/*
 * Represents one remote checkout record (id, timestamps, status, user and details) and converts it
 * to and from JSON. fromJSON builds the nested parts through RemoteStatus, MasterpassUser and
 * CheckoutDetails. toJSON writes them back and skips absent nested objects. Timestamps travel as
 * epoch milliseconds.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Checkout {

    //region Getters and setters
    private String checkoutId;
    private Date createTimestamp;
    private Date updateTimestamp;
    private RemoteStatus status;
    private MasterpassUser masterpassUser;
    private CheckoutDetails details;


    public String getCheckoutId() {
        return checkoutId;
    }

    public void setCheckoutId(String checkoutId) {
        this.checkoutId = checkoutId;
    }

    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public Date getUpdateTimestamp() {
        return updateTimestamp;
    }

    public void setUpdateTimestamp(Date updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }

    public RemoteStatus getStatus() {
        return status;
    }

    public void setStatus(RemoteStatus status) {
        this.status = status;
    }

    /**
     * @return Masterpass user.
     */
    @Deprecated
    public MasterpassUser getMasterpassUser() {
        return masterpassUser;
    }

    public void setMasterpassUser(MasterpassUser masterpassUser) {
        this.masterpassUser = masterpassUser;
    }

    public CheckoutDetails getDetails() {
        return details;
    }

    public void setDetails(CheckoutDetails details) {
        this.details = details;
    }
    //endregion

    private static class Constants {

        //region JSON keys
        private static final String CHECKOUT_ID_KEY = "checkoutId";
        private static final String CREATE_TIMESTAMP_KEY = "createTimestamp";
        private static final String UPDATE_TIMESTAMP_KEY = "updateTimestamp";
        private static final String STATUS_KEY = "status";
        private static final String MASTERPASS_USER_KEY = "masterpassUser";
        private static final String DETAILS_KEY = "details";
        //endregion

    }

    /**
     * checkoutId and status are required and throw JSONException when missing; the status string
     * is converted by RemoteStatus.fromMotifStatus. User and details are optional and become
     * whatever their fromJSON returns for a null object; CheckoutDetails returns null.
     */
    public static Checkout fromJSON(JSONObject obj) throws JSONException {
        if (obj == null) {
            return null;
        }
        Checkout cs = new Checkout();
        cs.checkoutId = obj.getString(Constants.CHECKOUT_ID_KEY);
        // A missing timestamp defaults to 0, giving a Date at the epoch rather than null, so
        // toJSON can call getTime() on parsed instances. For example, input with no
        // createTimestamp key writes back 0.
        cs.createTimestamp = new Date(obj.optLong(Constants.CREATE_TIMESTAMP_KEY, 0));
        cs.updateTimestamp = new Date(obj.optLong(Constants.UPDATE_TIMESTAMP_KEY, 0));
        cs.status = RemoteStatus.fromMotifStatus(obj.getString(Constants.STATUS_KEY));
        cs.masterpassUser = MasterpassUser.fromJSON(obj.optJSONObject(Constants.MASTERPASS_USER_KEY));
        cs.details = CheckoutDetails.fromJSON(obj.optJSONObject(Constants.DETAILS_KEY));
        return cs;
    }

    /**
     * createTimestamp, updateTimestamp and status are dereferenced here. An instance built through
     * setters must have all three set, or this throws NullPointerException.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(Constants.CHECKOUT_ID_KEY, checkoutId);
        obj.put(Constants.CREATE_TIMESTAMP_KEY, createTimestamp.getTime());
        obj.put(Constants.UPDATE_TIMESTAMP_KEY, updateTimestamp.getTime());
        // Status is written with toString(), while parsing reads it back through fromMotifStatus.
        obj.put(Constants.STATUS_KEY, status.toString());
        if (masterpassUser != null) {
            obj.put(Constants.MASTERPASS_USER_KEY, masterpassUser.toJSON());
        }
        if (details != null) {
            obj.put(Constants.DETAILS_KEY, details.toJSON());
        }
        return obj;
    }

    /**
     * Dates print through Date.toString() and nested objects through their own toString.
     */
    @Override
    public String toString() {
        return "Checkout{" +
                "checkoutId='" + checkoutId + '\'' +
                ", createTimestamp=" + createTimestamp +
                ", updateTimestamp=" + updateTimestamp +
                ", status=" + status +
                ", masterpassUser=" + masterpassUser +
                ", details=" + details +
                '}';
    }
}
