/*
 * The two verification methods recorded in a CvmMode.
 */
package com.pelvinex.cbp.sdk.facade.data;

public enum VerifyingType {
    PASSCODE,
    MOBILE_DEVICE
}
