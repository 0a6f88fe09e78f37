/*
 * Reports whether the caller runs on the Android main thread.
 */
package com.fenlenix.mwalletsdk.utils;

import android.os.Looper;

public class ThreadUtils {
    public static boolean isMainThread(){
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
