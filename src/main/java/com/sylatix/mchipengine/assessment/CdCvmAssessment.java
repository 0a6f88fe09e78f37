package com.sylatix.mchipengine.assessment;

/**
 * The outcome of assessing the cardholder's on-device verification (one code space with
 * {@link AssessmentCodes}, {@link CdCvmStatus} and {@link ContextualAssessment}); the code is also the rule
 * number the card verification results take it under.
 */
public final class CdCvmAssessment {

    public static final int VERIFIED = 1;
    public static final int BLOCKED = 2;
    public static final int NOT_VERIFIED = 3;
    public static final int WALLET_OVERRIDE = 4;
    public static final int DISABLED = 5;
    public static final int INSUFFICIENT = 6;

    private CdCvmAssessment() {
    }
}
