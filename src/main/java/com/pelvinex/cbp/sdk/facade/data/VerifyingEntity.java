/*
 * The two possible verifiers of the cardholder recorded in a CvmMode.
 */
package com.pelvinex.cbp.sdk.facade.data;

public enum VerifyingEntity {
    MOBILE_APP,
    VERIFIED_MOBILE_DEVICE
}
