package com.sylatix.mpsdk.implementation;

import android.content.Context;

import com.sylatix.mpsdk.interfaces.McbpInitializer;

/**
 * The payment library of an application; its initializer builds the library.
 */
public interface MasterCardMobilePaymentLibrary {
    Context getContext();

    McbpInitializer getMcbpInitializer();
}
