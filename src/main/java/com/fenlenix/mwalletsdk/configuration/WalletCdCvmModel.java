package com.fenlenix.mwalletsdk.configuration;

/**
 * Main options for cardholder verification method.
 */
public enum WalletCdCvmModel {
    /**
     * The user is authenticated through the device unlock.
     */
    DEVICE_UNLOCK,

    /**
     * The user is required to enter the device credentials again once the transaction count threshold
     * or the authentication expire time is reached.
     * See {@link MWalletConfiguration.Builder#setTransactionCountThreshold(int) } and
     * {@link MWalletConfiguration.Builder#setAuthenticationExpireTime(long) }.
     */
    ALWAYS
}
