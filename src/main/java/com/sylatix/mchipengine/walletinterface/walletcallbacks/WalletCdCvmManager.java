/*
 * Reports the wallet's cardholder verification state: authenticated, blocked, enabled, and time of
 * last authentication.
 */
package com.sylatix.mchipengine.walletinterface.walletcallbacks;

public interface WalletCdCvmManager {

    long getTimeOfLastAuthentication();

    boolean isAuthenticated();

    boolean isCdCvmBlocked();

    boolean isCdCvmEnabled();
}
