/*
 * Base unchecked exception of the SDK, keeping an SDKErrorType that callers read back with
 * getErrorType. The single-argument and cause constructors take the message from that type, so
 * passing a null type fails with a NullPointerException.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

public class VisaPaymentSDKException extends RuntimeException {

    private final SDKErrorType errorType;

    public VisaPaymentSDKException(SDKErrorType errorType) {
        this(errorType, errorType.getMessage());
    }

    public VisaPaymentSDKException(SDKErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public VisaPaymentSDKException(Throwable cause, SDKErrorType errorType) {
        super(errorType.getMessage(), cause);
        this.errorType = errorType;
    }

    public SDKErrorType getErrorType() {
        return errorType;
    }
}
