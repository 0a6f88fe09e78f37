package com.sylatix.mchipengine.assessment;

public final class AssessmentCodes {

    /** The cardholder was verified on the device. */
    public static final int CDCVM = CdCvmAssessment.VERIFIED;

    private AssessmentCodes() {
    }
}
