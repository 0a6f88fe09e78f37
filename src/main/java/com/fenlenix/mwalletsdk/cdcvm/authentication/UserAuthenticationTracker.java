/*
 * Records authentication time and a transaction count, which decide when re-authentication is
 * needed.
 */
package com.fenlenix.mwalletsdk.cdcvm.authentication;

public interface UserAuthenticationTracker {

    void setLastAuthTime(long timeUnlockedWalletMillis);

    void resetLastAuthTime();

    void incrementTransactionCounter();

    void resetTransactionCounter();

    void reset();
}
