/*
 * Builds the JSON body that asks the server to delete one card. The constructor converts the
 * credential statuses at once through ReplenishRequest.CredentialStatus.of, and buildAsJson
 * serializes all three public fields through JsonUtils.
 */
package com.sylatix.mpsdk.remotemanagement.json.request;

import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.utils.json.JsonUtils;

/**
 * Asks the server to delete a card, telling what became of its credentials.
 */
public class DeleteTokenRequest {
    public final String paymentAppInstanceId;
    public final String tokenUniqueReference;
    public final ReplenishRequest.CredentialStatus[] transactionCredentialsStatus;

    public DeleteTokenRequest(String paymentAppInstanceId, String tokenUniqueReference, SingleUseKeyStatus[] statuses) {
        this.paymentAppInstanceId = paymentAppInstanceId;
        this.tokenUniqueReference = tokenUniqueReference;
        // A null statuses array becomes an empty array here, never null, so the field is always
        // present as a list.
        this.transactionCredentialsStatus = ReplenishRequest.CredentialStatus.of(statuses);
    }

    public String buildAsJson() {
        return new JsonUtils<>(DeleteTokenRequest.class).toJsonString(this);
    }
}
