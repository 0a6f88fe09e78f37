/*
 * Life-cycle request holding the token id, operation, reason code and mac, all fixed at
 * construction.
 */
package com.pelvinex.cbp.external.lcm;

/**
 * A life-cycle request for a provisioned token, signed with the token's key.
 */
public class LcmTokenRequest {

    /**
     * Has no getter, and neither has reasonCode, so only operation and mac can be read back.
     */
    private final String vProvisionedTokenID;
    private final String operation;
    private final String reasonCode;
    private final String mac;

    public LcmTokenRequest(String vProvisionedTokenID, String operation, String reasonCode, String mac) {
        this.vProvisionedTokenID = vProvisionedTokenID;
        this.operation = operation;
        this.reasonCode = reasonCode;
        this.mac = mac;
    }

    public String getOperation() {
        return operation;
    }

    public String getMac() {
        return mac;
    }
}
