/*
 * Starts a user authentication and reports its outcome through the nested listener's two
 * callbacks.
 */
package com.fenlenix.mwalletsdk.cdcvm.authentication;

public interface UserAuthenticationAcquirer {

    interface UserAuthenticationObtainedListener {
        void onAuthenticationDone();

        void onAuthenticationFail();
    }

    /** authentication **/

    void acquireAuthentication(UserAuthenticationObtainedListener callback);
}
