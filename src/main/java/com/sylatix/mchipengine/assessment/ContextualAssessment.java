package com.sylatix.mchipengine.assessment;

/**
 * Assessment codes after which the device could not verify the cardholder, so the reader has to.
 */
public final class ContextualAssessment {

    /** On-device verification is switched off. */
    public static final int READER_SDK_ALLOWED = CdCvmAssessment.DISABLED;
    /** On-device verification is blocked. */
    public static final int CONSUMER_VERIFICATION_REQUIRED = CdCvmAssessment.BLOCKED;

    private ContextualAssessment() {
    }
}
