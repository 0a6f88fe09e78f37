package com.sylatix.mpsdk.remotemanagement.json.request;

import com.sylatix.mpsdk.utils.json.JsonUtils;

/**
 * Asks the server for a session; sent in the clear, the session comes back by push.
 */
public class RequestSessionRequest {
    public final String paymentAppInstanceId;
    public final String paymentAppProviderId;
    public final String mobileKeysetId;

    public RequestSessionRequest(String paymentAppInstanceId, String paymentAppProviderId, String mobileKeysetId) {
        this.paymentAppInstanceId = paymentAppInstanceId;
        this.paymentAppProviderId = paymentAppProviderId;
        this.mobileKeysetId = mobileKeysetId;
    }

    public String buildAsJson() {
        return new JsonUtils<>(RequestSessionRequest.class).toJsonString(this);
    }
}
