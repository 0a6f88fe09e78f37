/*
 * Single shared enum instance that builds the payment library: forApplication stores the
 * Application in INSTANCE and returns it for chaining. initialize must come after it, since
 * without a stored context it throws IllegalArgumentException, and each call constructs a new
 * MasterCardMobilePaymentLibraryImpl.
 */
package com.sylatix.mpsdk.implementation;

import android.app.Application;

import com.sylatix.mpsdk.utils.log.LogUtils;

public enum MasterCardMobilePaymentLibraryInitializer {

    INSTANCE;

    private Application mAndroidApplicationContext;
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MasterCardMobilePaymentLibraryInitializer.class.getName());

    public final MasterCardMobilePaymentLibraryInitializer forApplication(
            Application context_) {
        mAndroidApplicationContext = context_;
        return INSTANCE;
    }

    public final MasterCardMobilePaymentLibrary initialize() throws IllegalArgumentException {
        if (mAndroidApplicationContext == null) {
            throw new IllegalArgumentException("Missing application context");
        }

        return (new MasterCardMobilePaymentLibraryImpl(mAndroidApplicationContext));
    }
}
