/*
 * Asks for renewed authentication once the stored time or transaction threshold is passed, and
 * reports VALID otherwise.
 */
package com.fenlenix.mwalletsdk.cdcvm.impl;

import android.content.Context;

public class AlwaysCdCvmValidator extends AbstractCdCvmValidator {

    public AlwaysCdCvmValidator(Context context, long authenticationExpireTime, int theLimit) {
        super(context, authenticationExpireTime, theLimit);
    }

    public AlwaysCdCvmValidator(Context context, long authenticationExpireTime) {
        super(context, authenticationExpireTime);
    }

    public AlwaysCdCvmValidator(Context context, int theLimit) {
        super(context, theLimit);
    }

    @Override
    public ValidationResult getAuthStatus(Context context) {
        // With both thresholds at zero or less, neither check can fail, so this always returns
        // VALID.
        if (isAuthenticationRequired()) {
            return ValidationResult.RENEW_AUTHENTICATION;
        } else {
            return ValidationResult.VALID;
        }
    }
}
