package com.fenlenix.mwalletsdk.cdcvm;

import android.content.Context;

/**
 * Reports the state of the last user authentication, so callers can tell an expired one that needs
 * renewing from one that was never done or is invalid.
 */
public interface CdCvmValidator {

    /**
     * Validation result for an authentication status
     */
    public enum ValidationResult{
        /**
         * validation has been successful
         */
        VALID,
        /**
         * The previous authentication has expired; a new authentication is needed before performing the operation.
         */
        RENEW_AUTHENTICATION,
        /**
         * The authentication has not been done or it's invalid
         */
        INVALID
    }

    /**
     * retrieve the current authentication status
     * @param context
     * @return
     */
    ValidationResult getAuthStatus(Context context);

    /**
     * get the timestamp of last authentication
     * @return
     */
    long getLastAuthTime();

    /**
     * get the number of transaction made with this authentication
     * @return
     */
    int getTransactionCounter();
}
