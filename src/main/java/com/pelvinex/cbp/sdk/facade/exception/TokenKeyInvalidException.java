/*
 * An SDK exception for invalid token keys, with the error type's message.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

public class TokenKeyInvalidException extends VisaPaymentSDKException {

    public TokenKeyInvalidException(SDKErrorType errorType) {
        super(errorType);
    }
}
