/*
 * Implements AccessibilityPolicies with an isAvailable check that reports true unconditionally,
 * whatever the device or state.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.utils.log.LogUtils;

class AlwaysSupportedCheck implements AccessibilityPolicies {
    AlwaysSupportedCheck() {
    }

    public final boolean isAvailable() {
        LogUtils.getInstance("SDK | " + AlwaysSupportedCheck.class.getName());
        return true;
    }
}
