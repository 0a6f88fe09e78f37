/*
 * Carries the outcome of provisioning one card in five immutable string fields, written out as a
 * single JSON object by buildAsJson through JsonUtils.
 */
package com.sylatix.mpsdk.remotemanagement.json.request;

import com.sylatix.mpsdk.utils.json.JsonUtils;

/**
 * Tells the server how provisioning a card ended.
 */
public class NotifyProvisionRequest {
    public final String tokenUniqueReference;
    public final String requestId;
    public final String result;
    public final String errorDescription;
    public final String resultData;

    /**
     * No argument is checked, so any of the five strings may be null, for example errorDescription
     * when the result needs none.
     */
    public NotifyProvisionRequest(String tokenUniqueReference, String requestId, String result, String errorDescription,
            String resultData) {
        this.tokenUniqueReference = tokenUniqueReference;
        this.requestId = requestId;
        this.result = result;
        this.errorDescription = errorDescription;
        this.resultData = resultData;
    }

    public String buildAsJson() {
        return new JsonUtils<>(NotifyProvisionRequest.class).toJsonString(this);
    }
}
