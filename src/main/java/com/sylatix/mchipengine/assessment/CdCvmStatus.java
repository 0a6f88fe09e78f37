/*
 * Names two verification statuses by reusing CdCvmAssessment values, so a status and an assessment
 * code compare directly.
 */
package com.sylatix.mchipengine.assessment;

public final class CdCvmStatus {

    public static final int VERIFIED = CdCvmAssessment.VERIFIED;
    /** Verified on the wallet's decision. */
    public static final int VERIFIED_ALTERNATE = CdCvmAssessment.WALLET_OVERRIDE;

    private CdCvmStatus() {
    }
}
