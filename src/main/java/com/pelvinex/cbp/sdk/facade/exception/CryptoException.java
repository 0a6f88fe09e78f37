/*
 * Signals a failed crypto operation using an SDKErrorType and a ReasonCode. The first constructor
 * appends the reason's name to the type's message, giving for example "Crypto operation failed
 * (SDK_EXCEPTION)".
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

public class CryptoException extends VisaPaymentSDKException {

    public CryptoException(SDKErrorType errorType, ReasonCode reasonCode) {
        super(errorType, errorType.getMessage() + " (" + reasonCode + ")");
    }

    public CryptoException(Exception cause, SDKErrorType errorType, ReasonCode reasonCode) {
        super(cause, errorType);
    }
}
