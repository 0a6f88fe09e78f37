/*
 * Carries a failure message together with a string error code that callers read back through
 * getErrorCode; the second constructor also keeps the GeneralSecurityException that caused it.
 */
package com.sylatix.mpsdk.componentinterface.remotemanagement;

import java.security.GeneralSecurityException;

/**
 * A remote-management exchange failed, with the library's error code.
 */
public class RemoteManagementException extends Exception {
    private final String errorCode;

    public RemoteManagementException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public RemoteManagementException(String message, String errorCode, GeneralSecurityException cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
