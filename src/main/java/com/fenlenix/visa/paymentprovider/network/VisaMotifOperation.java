/*
 * Maps each Visa operation constant to the operation name that VisaNetworkManager sends to the
 * Motif service. The block, unblock and delete constants carry the suspend, resume and delete
 * token names.
 */
package com.fenlenix.visa.paymentprovider.network;

/**
 * Motif operation names for the Visa APIs
 */
public enum VisaMotifOperation {


    VISA_ENROLL_DEVICE("visaEnrollDevice"),
    VISA_ENROLL_PAN("visaEnrollPAN"),
    VISA_PROVISION("visaProvision"),
    VISA_PROVISION_CONFIRM("visaProvisionConfirm"),
    VISA_REPLENISH("visaReplenish"),
    VISA_REPLENISH_ODA("visaReplenishODA"),
    VISA_REPLENISH_CONFIRM("visaReplenishConfirm"),
    VISA_BLOCK("visaSuspendToken"),
    VISA_UNBLOCK("visaResumeToken"),
    VISA_DELETE("visaDeleteToken");


    private final String name;

    VisaMotifOperation(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
