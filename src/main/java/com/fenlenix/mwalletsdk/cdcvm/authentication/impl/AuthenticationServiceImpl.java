/*
 * Chooses a CD-CVM validator from the wallet configuration and drives user authentication against
 * it. The same validator object is handed out both as the validator and as the tracker, so
 * recording a successful authentication here changes what its status check returns. Authentication
 * runs through a UserAuthenticationAcquirer supplied later by setAuthenticationAcquirer; on
 * success the authentication time is stored as now and the transaction counter goes back to zero.
 * Requests from requireAuthentication are posted to the main thread, while the double-tap path
 * calls the acquirer on the caller's thread.
 */
package com.fenlenix.mwalletsdk.cdcvm.authentication.impl;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.fenlenix.mwalletsdk.cdcvm.CdCvmValidator;
import com.fenlenix.mwalletsdk.cdcvm.authentication.AuthenticationListener;
import com.fenlenix.mwalletsdk.cdcvm.authentication.UserAuthenticationAcquirer;
import com.fenlenix.mwalletsdk.cdcvm.authentication.UserAuthenticationTracker;
import com.fenlenix.mwalletsdk.cdcvm.impl.AbstractCdCvmValidator;
import com.fenlenix.mwalletsdk.cdcvm.impl.AlwaysCdCvmValidator;
import com.fenlenix.mwalletsdk.cdcvm.impl.DeviceUnlockCdCvmValidator;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.configuration.WalletCdCvmModel;
import com.fenlenix.mwalletsdk.services.AuthenticationService;

public class AuthenticationServiceImpl implements AuthenticationService {

    private AbstractCdCvmValidator internalCdCvmValidator;
    private UserAuthenticationAcquirer authenticationAcquirer;
    private WalletCdCvmModel cdCvmModel;

    public AuthenticationServiceImpl(Application applicationContext, MWalletConfiguration configuration) {
        initializeCdCvm(applicationContext, configuration);
    }

    private void initializeCdCvm(Application applicationContext, MWalletConfiguration configuration) {

        // Only ALWAYS and DEVICE_UNLOCK are accepted; a null model, or any other value, reaches
        // the IllegalStateException below, so construction fails.
        if (configuration.getWalletCdCvmModel() == WalletCdCvmModel.ALWAYS) {
            ///We always check device custom lock
            internalCdCvmValidator = new AlwaysCdCvmValidator(applicationContext,
                    configuration.getAuthenticationExpireTime(),
                    configuration.getTransactionCountThreshold());
        } else if (configuration.getWalletCdCvmModel() == WalletCdCvmModel.DEVICE_UNLOCK) {
            //We always check if device is unlocked
            internalCdCvmValidator = new DeviceUnlockCdCvmValidator(applicationContext);
        } else {
            throw new IllegalStateException("walletCdCvmModel is null!");
        }
        // Kept so notifyUserPresentOnDevice can tell which model is active.
        this.cdCvmModel = configuration.getWalletCdCvmModel();
    }

    @Override
    public CdCvmValidator getInternalCdCvmValidator() {
        return internalCdCvmValidator;
    }

    @Override
    public UserAuthenticationTracker getUserAuthTracker() {
        // Returns the same object as getInternalCdCvmValidator, since the abstract validator also
        // implements the tracker.
        return internalCdCvmValidator;
    }

    @Override
    public void notifyUserPresentOnDevice() {
        // Under DEVICE_UNLOCK the status check looks only at the lock screen, so recording a
        // presence would change nothing and is skipped.
        if(cdCvmModel == WalletCdCvmModel.ALWAYS) {
            //here we confirm the user did the double tap on the device
            markUserAsAuthenticated();
        }
    }

    @Override
    public void setAuthenticationAcquirer(UserAuthenticationAcquirer authenticationAcquirer) {
        this.authenticationAcquirer = authenticationAcquirer;
    }

    /**
     * Resets both inputs of isAuthenticationRequired, so the ALWAYS validator reports VALID until
     * a threshold is reached again.
     */
    private void markUserAsAuthenticated() {
        internalCdCvmValidator.setLastAuthTime(System.currentTimeMillis());
        internalCdCvmValidator.resetTransactionCounter();
    }

    @Override
    public void requireAuthenticationForDoubleTap() {
        // Runs on the calling thread and needs an acquirer set beforehand; a failed attempt leaves
        // the stored state untouched.
        authenticationAcquirer.acquireAuthentication(new UserAuthenticationAcquirer.UserAuthenticationObtainedListener() {
            @Override
            public void onAuthenticationDone() {
                markUserAsAuthenticated();
            }

            @Override
            public void onAuthenticationFail() {
                //Don't care
            }
        });
    }

    @Override
    public void requireAuthentication(AuthenticationListener authenticationListener) {
        AuthenticationListenerAdapter listener = new AuthenticationListenerAdapter(authenticationListener, this);
        // Without an acquirer the listener hears of failure at once, on the calling thread, and
        // nothing is posted.
        if (authenticationAcquirer == null) {
            if (authenticationListener != null) {
                authenticationListener.onAuthenticationFailed();
            }
            return;
        }
        postAuthenticationRequest(authenticationAcquirer, listener);
    }

    private void postAuthenticationRequest(final UserAuthenticationAcquirer authenticationAcquirer, final AuthenticationListenerAdapter listener) {
        // postAtFrontOfQueue puts the request ahead of messages already waiting on the main
        // looper. The acquirer is captured now, so a later setAuthenticationAcquirer does not
        // redirect a request already posted.
        getMainThread().postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                authenticationAcquirer.acquireAuthentication(listener);
            }
        });
    }

    private Handler getMainThread() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Bridges the acquirer's listener to the caller's AuthenticationListener, recording the
     * authentication in the service before the caller is told, so the caller already sees the
     * updated state.
     */
    private static final class AuthenticationListenerAdapter implements UserAuthenticationAcquirer.UserAuthenticationObtainedListener {

        private final AuthenticationListener listener;
        private final AuthenticationServiceImpl authServiceImpl;

        public AuthenticationListenerAdapter(AuthenticationListener listener, AuthenticationServiceImpl authServiceImpl) {
            this.listener = listener;
            this.authServiceImpl = authServiceImpl;
        }

        @Override
        public void onAuthenticationDone() {
            authServiceImpl.markUserAsAuthenticated();
            if (listener != null) {
                listener.onAuthenticationDone();
            }
        }

        @Override
        public void onAuthenticationFail() {
            if (listener != null) {
                listener.onAuthenticationFailed();
            }
        }
    }
}
