/*
 * An SDK exception for device ID errors, carrying the error type and that type's message.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

public class DeviceIDValidationException extends VisaPaymentSDKException {

    public DeviceIDValidationException(SDKErrorType errorType) {
        super(errorType);
    }
}
