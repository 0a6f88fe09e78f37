/*
 * The reason codes carried by CbpError and CryptoException.
 */
package com.pelvinex.cbp.sdk.facade.error;

public enum ReasonCode {
    VERIFICATION_ERROR,
    SDK_EXCEPTION
}
