/*
 * Builds a CbpError from an error type's code and message plus a reason code.
 */
package com.pelvinex.cbp.sdk.facade.error;

public final class CBPErrorFactoryCommons {

    private CBPErrorFactoryCommons() {
    }

    public static CbpError error(SDKErrorType type, ReasonCode reasonCode) {
        return new CbpError(type.getCode(), type.getMessage(), reasonCode);
    }
}
