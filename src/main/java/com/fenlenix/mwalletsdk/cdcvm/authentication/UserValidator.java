package com.fenlenix.mwalletsdk.cdcvm.authentication;

/**
 * The double-tap variant takes no listener, so the caller never learns its outcome.
 */
public interface UserValidator {
    /**
     * Acquires the user authentication and, on success, marks the user as authenticated
     */
    void requireAuthenticationForDoubleTap();

    /**
     * Performs a secure authentication using the {@link AuthenticationContext}
     * @param authenticationListener
     */
    void requireAuthentication(AuthenticationListener authenticationListener);
}
