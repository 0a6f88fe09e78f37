/*
 * Unchecked exception whose message is the error type's name, e.g. "OUT_OF_BOUNDS"; getErrorType
 * returns the same constant.
 */
package com.pelvinex.cbp.mpqr.facade;

public class VisaPaymentMPQRException extends RuntimeException {

    private final MpqrErrorType errorType;

    public VisaPaymentMPQRException(MpqrErrorType errorType) {
        super(errorType.name());
        this.errorType = errorType;
    }

    public MpqrErrorType getErrorType() {
        return errorType;
    }
}
