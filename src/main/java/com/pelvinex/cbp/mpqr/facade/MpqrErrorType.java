/*
 * Error kinds for VisaPaymentMPQRException, whose message is the constant name.
 */
package com.pelvinex.cbp.mpqr.facade;

public enum MpqrErrorType {
    INVALID_MPQR_FORMAT,
    OUT_OF_BOUNDS
}
