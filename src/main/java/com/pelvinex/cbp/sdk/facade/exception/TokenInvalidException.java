/*
 * An SDK exception for an invalid token, with the error type's message.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

public class TokenInvalidException extends VisaPaymentSDKException {

    public TokenInvalidException(SDKErrorType errorType) {
        super(errorType);
    }
}
