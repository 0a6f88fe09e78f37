/*
 * Reports VALID while the device is unlocked and INVALID while the lock screen is shown, ignoring
 * the stored time and counter.
 */
package com.fenlenix.mwalletsdk.cdcvm.impl;

import android.content.Context;

public class DeviceUnlockCdCvmValidator extends AbstractCdCvmValidator {

    public DeviceUnlockCdCvmValidator(Context context) {
        super(context);
    }

    @Override
    public ValidationResult getAuthStatus(Context context) {
        if (!isDeviceLocked()) {
            return ValidationResult.VALID;
        } else {
            return ValidationResult.INVALID;
        }
    }
}
