package com.sylatix.mchipengine.assessment;

/**
 * The outcome of assessing the cardholder's on-device verification (one code space with
 * {@link AssessmentCodes}, {@link CdCvmStatus} and {@link ContextualAssessment}).
 */
public final class CdCvmAssessment {

    public static final int DISABLED = 1;
    public static final int BLOCKED = 2;
    public static final int NOT_VERIFIED = 3;
    public static final int VERIFIED = 4;
    public static final int WALLET_OVERRIDE = 5;
    public static final int INSUFFICIENT = 6;

    private CdCvmAssessment() {
    }
}
