/*
 * Callback pair reporting whether a requested user authentication succeeded or failed.
 */
package com.fenlenix.mwalletsdk.cdcvm.authentication;

public interface AuthenticationListener {

    void onAuthenticationDone();

    void onAuthenticationFailed();
}
