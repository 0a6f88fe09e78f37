/*
 * Wraps android.util.Log with one fixed tag per instance. getInstance builds a new instance on
 * each call; the methods log at debug, info and error level, and begin and end log at verbose.
 */
package com.sylatix.mpsdk.utils.log;

import android.util.Log;

/**
 * Tagged debug logging of the library, written to the Android log.
 */
public final class LogUtils {

    private final String tag;

    private LogUtils(String tag) {
        this.tag = tag;
    }

    public static LogUtils getInstance(String tag) {
        return new LogUtils(tag);
    }

    public void d(String message) {
        Log.d(tag, message);
    }

    public void logDebug(String message) {
        Log.d(tag, message);
    }

    /** The message is a format when arguments are given. */
    public void debugLog(String message, Object... args) {
        // Without arguments the message is logged as it stands, so a literal % needs no escaping;
        // with arguments, String.format throws on a bad format.
        Log.d(tag, args.length == 0 ? message : String.format(message, args));
    }

    public void infoLog(String message) {
        Log.i(tag, message);
    }

    public void errorLog(String message) {
        Log.e(tag, message);
    }

    public void errorLog(Throwable throwable, String message) {
        Log.e(tag, message, throwable);
    }

    public void beginLog(String method) {
        Log.v(tag, "begin " + method);
    }

    public void endLog(String method) {
        Log.v(tag, "end " + method);
    }
}
