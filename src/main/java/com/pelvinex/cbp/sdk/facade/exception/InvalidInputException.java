/*
 * An SDK exception for bad input that uses either the error type's own message or a caller-given
 * one, as ValidatorUtility does for wallet account IDs.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

public class InvalidInputException extends VisaPaymentSDKException {

    public InvalidInputException(SDKErrorType errorType) {
        super(errorType);
    }

    public InvalidInputException(SDKErrorType errorType, String message) {
        super(errorType, message);
    }
}
