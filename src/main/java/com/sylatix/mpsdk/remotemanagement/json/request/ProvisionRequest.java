package com.sylatix.mpsdk.remotemanagement.json.request;

import com.sylatix.mpsdk.utils.json.JsonUtils;

/**
 * Asks for the profile of the card the session was opened for.
 */
public class ProvisionRequest {
    public final String tokenUniqueReference;
    public final String requestId;

    public ProvisionRequest(String tokenUniqueReference, String requestId) {
        this.tokenUniqueReference = tokenUniqueReference;
        this.requestId = requestId;
    }

    public String buildAsJson() {
        return new JsonUtils<>(ProvisionRequest.class).toJsonString(this);
    }
}
