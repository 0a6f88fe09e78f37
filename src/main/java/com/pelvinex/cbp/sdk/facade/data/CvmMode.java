/*
 * Holds the verifying entity and verifying type given at construction. The class has no setters,
 * so both values stay as given.
 */
package com.pelvinex.cbp.sdk.facade.data;

/**
 * Who verified the cardholder and how.
 */
public class CvmMode {

    private VerifyingEntity verifyingEntity;
    private VerifyingType verifyingType;

    public CvmMode(VerifyingEntity verifyingEntity, VerifyingType verifyingType) {
        this.verifyingEntity = verifyingEntity;
        this.verifyingType = verifyingType;
    }

    public VerifyingEntity getVerifyingEntity() {
        return verifyingEntity;
    }

    public VerifyingType getVerifyingType() {
        return verifyingType;
    }
}
