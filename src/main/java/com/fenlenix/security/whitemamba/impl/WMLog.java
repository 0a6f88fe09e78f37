/*
 * Sends the white-box library's errors to the Android error log under one fixed tag, with the
 * stack trace.
 */
package com.fenlenix.security.whitemamba.impl;

import android.util.Log;

/**
 * Logging of the white-box library.
 */
class WMLog {
    private static final String TAG = "WMLIB";

    static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
