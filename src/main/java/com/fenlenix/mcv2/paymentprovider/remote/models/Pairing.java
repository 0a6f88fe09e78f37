/*
 * Models a pairing record: identifiers, tokens, a callback URL, two timestamps, a RemoteStatus,
 * and optional MasterpassUser and PairingDetails children. fromJSON requires pairingId, status and
 * pairingToken, fills the rest with defaults, and delegates the children to their own fromJSON
 * methods. toJSON writes the same keys back and stores the timestamps as epoch milliseconds.
 * PairingInformation reads and writes a Pairing under its pairing key.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Pairing {

    private String pairingId;

    private Date createTimestamp;

    private Date updateTimestamp;

    private RemoteStatus status;

    private MasterpassUser masterpassUser;

    private String pairingToken;

    private String verifierToken;

    private String merchantCallBackUrl;

    private PairingDetails pairingDetails;

    public String getPairingId() {
        return pairingId;
    }

    public void setPairingId(String pairingId) {
        this.pairingId = pairingId;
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

    public MasterpassUser getMasterpassUser() {
        return masterpassUser;
    }

    public void setMasterpassUser(MasterpassUser masterpassUser) {
        this.masterpassUser = masterpassUser;
    }

    public PairingDetails getPairingDetails() {
        return pairingDetails;
    }

    public void setPairingDetails(PairingDetails pairingDetails) {
        this.pairingDetails = pairingDetails;
    }

    public String getPairingToken() {
        return pairingToken;
    }

    public void setPairingToken(String pairingToken) {
        this.pairingToken = pairingToken;
    }

    public String getVerifierToken() {
        return verifierToken;
    }

    public void setVerifierToken(String verifierToken) {
        this.verifierToken = verifierToken;
    }

    public String getMerchantCallBackUrl() {
        return merchantCallBackUrl;
    }

    public void setMerchantCallBackUrl(String merchantCallBackUrl) {
        this.merchantCallBackUrl = merchantCallBackUrl;
    }

    public static Pairing fromJSON(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        Pairing pairing = new Pairing();
        // getString makes pairingId, status and pairingToken mandatory: if any of them is absent,
        // a JSONException stops the parse and no Pairing is returned.
        pairing.pairingId = json.getString(Constants.PAIRING_ID_KEY);
        // Timestamps are epoch milliseconds. A missing key gives 0, which is a Date at the Unix
        // epoch, so neither field is null after parsing.
        pairing.createTimestamp = new Date(json.optLong(Constants.CREATE_TIMESTAMP_KEY, 0L));
        pairing.updateTimestamp = new Date(json.optLong(Constants.UPDATE_TIMESTAMP_KEY, 0L));
        // The status text is passed to RemoteStatus.fromMotifStatus; toJSON writes
        // status.toString() back under the same key.
        pairing.status = RemoteStatus.fromMotifStatus(json.getString(Constants.STATUS_KEY));
        pairing.masterpassUser = MasterpassUser.fromJSON(json.optJSONObject(Constants.MASTERPASS_USER_KEY));

        // The details object is read from the key details; when that key is absent, pairingDetails
        // stays null.
        pairing.pairingDetails = PairingDetails.fromJSON(json.optJSONObject(Constants.PAIRING_DETAIL_KEY));

        pairing.pairingToken = json.getString(Constants.PAIRING_TOKEN_KEY);
        pairing.verifierToken= json.optString(Constants.VERIFIER_TOKEN_KEY);

        pairing.merchantCallBackUrl= json.optString(Constants.MERCHANT_CALLBACK_URL);

        return pairing;
    }

    /**
     * createTimestamp, updateTimestamp and status must be non-null, because getTime and toString
     * are called on them without a guard and would throw NullPointerException. fromJSON always
     * sets the timestamps. put drops null string fields, so the optional keys may be absent from
     * the output.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(Constants.PAIRING_ID_KEY, pairingId);
        json.put(Constants.CREATE_TIMESTAMP_KEY, createTimestamp.getTime());
        json.put(Constants.UPDATE_TIMESTAMP_KEY, updateTimestamp.getTime());
        json.put(Constants.STATUS_KEY, status.toString());
        // Only masterpassUser and pairingDetails are guarded, because they are nested objects
        // whose toJSON is called on the field.
        if (masterpassUser != null) {
            json.put(Constants.MASTERPASS_USER_KEY, masterpassUser.toJSON());
        }

        json.put(Constants.PAIRING_TOKEN_KEY, pairingToken);

        json.put(Constants.VERIFIER_TOKEN_KEY, verifierToken);

        json.put(Constants.MERCHANT_CALLBACK_URL, merchantCallBackUrl);



        if (pairingDetails != null) {
            json.put(Constants.PAIRING_DETAIL_KEY, pairingDetails.toJSON());
        }

        return json;
    }

    /**
     * Builds a readable dump of every field, including the token values, and uses whatever
     * toString the masterpassUser and pairingDetails children provide.
     */
    @Override
    public String toString() {
        return "Pairing{" +
                "pairingId='" + pairingId + '\'' +
                ", createTimestamp=" + createTimestamp +
                ", updateTimestamp=" + updateTimestamp +
                ", status=" + status +
                ", masterpassUser=" + masterpassUser +
                ", pairingToken='" + pairingToken + '\'' +
                ", verifierToken='" + verifierToken + '\'' +
                ", merchantCallBackUrl='" + merchantCallBackUrl + '\'' +
                ", pairingDetails=" + pairingDetails +
                '}';
    }

    /**
     * PAIRING_DETAIL_KEY maps to details rather than pairingDetails, so JSON built elsewhere must
     * use that name.
     */
    private static class Constants {
        private static final String PAIRING_ID_KEY = "pairingId";
        private static final String CREATE_TIMESTAMP_KEY = "createTimestamp";
        private static final String UPDATE_TIMESTAMP_KEY = "updateTimestamp";
        private static final String STATUS_KEY = "status";
        private static final String MASTERPASS_USER_KEY = "masterpassUser";
        private static final String PAIRING_DETAIL_KEY = "details";
        private static final String PAIRING_TOKEN_KEY = "pairingToken";
        private static final String VERIFIER_TOKEN_KEY = "verifierToken";

        private static final String MERCHANT_CALLBACK_URL = "merchantCallBackUrl";
    }
}
