/*
 * Extends UserValidator with a way to plug in how user authentication is obtained, to report that
 * the user is present, and to reach the CDCVM validator and the authentication tracker.
 */
package com.fenlenix.mwalletsdk.services;

import com.fenlenix.mwalletsdk.cdcvm.CdCvmValidator;
import com.fenlenix.mwalletsdk.cdcvm.authentication.UserAuthenticationAcquirer;
import com.fenlenix.mwalletsdk.cdcvm.authentication.UserAuthenticationTracker;
import com.fenlenix.mwalletsdk.cdcvm.authentication.UserValidator;

public interface AuthenticationService extends UserValidator {

    void setAuthenticationAcquirer(UserAuthenticationAcquirer authenticationAcquirer);

    void notifyUserPresentOnDevice();

    CdCvmValidator getInternalCdCvmValidator();

    UserAuthenticationTracker getUserAuthTracker();

}
