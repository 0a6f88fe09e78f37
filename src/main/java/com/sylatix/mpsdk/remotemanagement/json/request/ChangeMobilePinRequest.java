package com.sylatix.mpsdk.remotemanagement.json.request;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.utils.json.JsonUtils;

/**
 * Sets or changes the mobile PIN of the wallet or of a card; the PINs are PIN blocks under the DEK.
 */
public class ChangeMobilePinRequest {
    public final String requestId;
    public final String tokenUniqueReference;
    public final String taskId;
    public byte[] currentMobilePin;
    public byte[] newMobilePin;

    public ChangeMobilePinRequest(String requestId, String tokenUniqueReference, String taskId) {
        this.requestId = requestId;
        this.tokenUniqueReference = tokenUniqueReference;
        this.taskId = taskId;
    }

    public void setCurrentMobilePin(DekEncryptedData pin) {
        this.currentMobilePin = pin.getEncryptedData();
    }

    public void setNewMobilePin(DekEncryptedData pin) {
        this.newMobilePin = pin.getEncryptedData();
    }

    public String buildAsJson() {
        return new JsonUtils<>(ChangeMobilePinRequest.class).toJsonString(this);
    }
}
