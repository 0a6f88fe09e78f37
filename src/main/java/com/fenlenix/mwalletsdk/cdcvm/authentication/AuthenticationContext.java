package com.fenlenix.mwalletsdk.cdcvm.authentication;

import android.app.Activity;
import android.content.Intent;

/**
 * The outcome arrives through the host activity, not a return value. The host must pass its
 * activity results to handleResult, which reports to the listener given to
 * setUserAuthenticationListener. getRequestCode tells this context's results apart from others.
 */
public interface AuthenticationContext {

    /**
     * Authenticate the user presence
     *
     * @param operationContext the activity used to start the authentication
     */
    void authenticate(Activity operationContext);

    /**
     * Authenticate the user presence
     *
     * @param operationContext the activity used to start the authentication
     * @param title the title shown to the user
     * @param description the description shown to the user
     */
    void authenticate(Activity operationContext, String title, String description);

    /**
     * The request code used for getting the authentication result
     *
     * @return the request code
     */
    int getRequestCode();

    /**
     * Set the requested code
     *
     * @param requestCode the request code
     */
    void setRequestCode(int requestCode);

    /**
     * Listener for authentication completion
     *
     * @param listener
     */
    void setUserAuthenticationListener(UserAuthenticationAcquirer.UserAuthenticationObtainedListener listener);

    /**
     * Handles an activity result; returns true if it belongs to this authentication context
     */
    boolean handleResult(int requestCode, int resultCode, Intent data);

}
