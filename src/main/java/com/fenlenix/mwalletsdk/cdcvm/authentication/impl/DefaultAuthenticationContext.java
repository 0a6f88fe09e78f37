/*
 * Shows the system screen that asks for the device PIN, pattern or password, and turns its
 * activity result into listener callbacks. authenticate starts the screen with
 * startActivityForResult under the stored request code. The hosting activity must then pass its
 * onActivityResult arguments to handleResult, which matches the code and calls the listener set by
 * setUserAuthenticationListener.
 */
package com.fenlenix.mwalletsdk.cdcvm.authentication.impl;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.fenlenix.mwalletsdk.cdcvm.authentication.AuthenticationContext;
import com.fenlenix.mwalletsdk.cdcvm.authentication.UserAuthenticationAcquirer;

/**
 * A default implementation of AuthenticationContext to show the default system dialog based on local
 * device custom locks like PIN/PATTERN/PASSWORD
 */
public class DefaultAuthenticationContext implements AuthenticationContext {

    private final static int DEFAULT_REQUEST_CODE = 10000;
    private final static String TAG = "AuthContext";

    /**
     * Starts at 10000; handleResult only claims results whose request code equals this value, so
     * changing it between authenticate and handleResult leaves the result unclaimed.
     */
    private int requestCode = 10000;
    private UserAuthenticationAcquirer.UserAuthenticationObtainedListener userAuthenticationListener;

    @Override
    public void authenticate(Activity operationContext) {
        authenticateImpl(operationContext, null, null);
    }

    @Override
    public void authenticate(Activity operationContext, String title, String description) {
        authenticateImpl(operationContext, title, description);
    }

    private void authenticateImpl(Activity operationContext, String title, String description) {
        KeyguardManager km = (KeyguardManager) operationContext.getSystemService(Context.KEYGUARD_SERVICE);
        Log.i(TAG, "Authenticate");
        // With no keyguard service or below API 21, nothing is started and no listener callback
        // follows.
        if (km != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent authIntent = km.createConfirmDeviceCredentialIntent(title, description);
            // A null intent means no secure lock is set; only a log line results and the listener
            // is not called.
            if (authIntent != null) {
                Log.i(TAG, "Start lock request activity");
                operationContext.startActivityForResult(authIntent, getRequestCode());
            } else {
                Log.i(TAG, "Device not secured");
            }
        }
    }

    @Override
    public int getRequestCode() {
        return requestCode;
    }

    @Override
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    @Override
    public void setUserAuthenticationListener(UserAuthenticationAcquirer.UserAuthenticationObtainedListener listener) {
        this.userAuthenticationListener = listener;
    }

    @Override
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == getRequestCode()) {
            handleResultInternal(resultCode, data);
            return true;
        }
        return false;
    }

    private void handleResultInternal(int resultCode, Intent data) {

        Log.i(TAG, "handleResultInternal " + resultCode);
        // Anything other than RESULT_OK, such as RESULT_CANCELED when the user backs out, counts
        // as a failure.
        if (resultCode == Activity.RESULT_OK) {
            handleAuthDone();
        } else {
            handleAuthFail();
        }
    }

    private void handleAuthFail() {
        if (userAuthenticationListener != null) {
            userAuthenticationListener.onAuthenticationFail();
        }
    }

    private void handleAuthDone() {
        if (userAuthenticationListener != null) {
            userAuthenticationListener.onAuthenticationDone();
        }
    }
}
