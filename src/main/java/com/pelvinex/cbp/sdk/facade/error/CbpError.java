/*
 * Immutable error value holding a numeric code, a message and a reason code, all fixed at
 * construction. CBPErrorFactoryCommons fills the code and message from an SDKErrorType.
 */
package com.pelvinex.cbp.sdk.facade.error;

public class CbpError {

    private final int errorCode;
    private final String errorMessage;
    private final ReasonCode reasonCode;

    public CbpError(int errorCode, String errorMessage, ReasonCode reasonCode) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.reasonCode = reasonCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }
}
