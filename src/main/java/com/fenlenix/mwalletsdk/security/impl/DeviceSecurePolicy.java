package com.fenlenix.mwalletsdk.security.impl;

import android.content.Context;

import com.fenlenix.mwalletsdk.security.LockType;
import com.fenlenix.mwalletsdk.security.WalletSecurityPolicy;
import com.fenlenix.mwalletsdk.utils.AndroidUtils;

/**
 * This class checks if the device is secure. A device is secure if it's unlocked and has
 * a minimum security level enabled.
 */
class DeviceSecurePolicy implements WalletSecurityPolicy{

    /**
     * Both conditions are required. The lock type is only checked when the device is currently
     * unlocked.
     */
    @Override
    public boolean canStartContactlessPayment(Context context) {
        return !AndroidUtils.isDeviceLocked(context) && LockType.isSecured(context);
    }
}
