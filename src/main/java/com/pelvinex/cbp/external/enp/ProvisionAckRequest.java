/*
 * Acknowledgement of a provisioning attempt holding the api value, a status string and a failure
 * reason, all fixed at construction. Nothing checks them, so any may be null.
 */
package com.pelvinex.cbp.external.enp;

public class ProvisionAckRequest {

    private final String api;
    private final String provisioningStatus;
    private final String failureReason;

    public ProvisionAckRequest(String api, String provisioningStatus, String failureReason) {
        this.api = api;
        this.provisioningStatus = provisioningStatus;
        this.failureReason = failureReason;
    }

    public String getApi() {
        return api;
    }

    public String getProvisioningStatus() {
        return provisioningStatus;
    }

    public String getFailureReason() {
        return failureReason;
    }
}
