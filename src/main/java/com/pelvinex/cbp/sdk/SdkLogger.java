/*
 * Static wrapper over android.util.Log: info writes at info level, log at debug and logException
 * at error.
 */
package com.pelvinex.cbp.sdk;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class SdkLogger {

    private SdkLogger() {
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logException(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Captures the full stack trace, causes included, as one string for these message-only
     * methods.
     */
    public static String exceptionToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
