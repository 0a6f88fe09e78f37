/*
 * Static facade for user authentication. Every method forwards to one DefaultAuthenticationContext
 * created when the class loads, so all callers in the process share that context.
 */
package com.fenlenix.mwalletsdk.support;

import android.app.Activity;
import android.content.Intent;

import com.fenlenix.mwalletsdk.cdcvm.authentication.AuthenticationContext;
import com.fenlenix.mwalletsdk.cdcvm.authentication.UserAuthenticationAcquirer;
import com.fenlenix.mwalletsdk.cdcvm.authentication.impl.DefaultAuthenticationContext;

public class AuthenticationHelper {

    private static final AuthenticationContext authenticationContext = new DefaultAuthenticationContext();

    public static void authenticate(Activity activity) {
        authenticationContext.authenticate(activity);
    }

    public static void authenticate(Activity activity, String title, String description) {
        authenticationContext.authenticate(activity, title, description);
    }

    public static void setRequestCode(int requestCode) {
        authenticationContext.setRequestCode(requestCode);
    }

    public static int getRequestCode() {
        return authenticationContext.getRequestCode();
    }

    /**
     * Takes the same three values Android passes to Activity.onActivityResult and forwards them
     * unchanged.
     */
    public static void handleResult(int requestCode, int resultCode, Intent data) {
        authenticationContext.handleResult(requestCode, resultCode, data);
    }

    /**
     * The listener is set on the shared context rather than passed per call, so it is not tied to
     * any single authenticate call.
     */
    public static void with(UserAuthenticationAcquirer.UserAuthenticationObtainedListener userAuthenticationListener) {
        authenticationContext.setUserAuthenticationListener(userAuthenticationListener);
    }
}
