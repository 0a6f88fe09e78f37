/*
 * An SDK exception for initialization failures, whose message comes from the given error type.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

public class InitializationException extends VisaPaymentSDKException {

    public InitializationException(SDKErrorType errorType) {
        super(errorType);
    }
}
