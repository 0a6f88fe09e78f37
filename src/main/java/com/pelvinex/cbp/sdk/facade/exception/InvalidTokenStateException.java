/*
 * An SDK exception for a token in the wrong state, with the error type's message.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

public class InvalidTokenStateException extends VisaPaymentSDKException {

    public InvalidTokenStateException(SDKErrorType errorType) {
        super(errorType);
    }
}
