package com.sylatix.mpsdk.implementation;

/**
 * Whether the credentials may be reached now.
 */
interface AccessibilityPolicies {
    boolean isAvailable();
}
