/*
 * Keeps one process-wide holder of the application context and replaces it whenever getInstance
 * sees a different application context. The static getApplicationContext is not synchronized and
 * returns null until getInstance has run once.
 */
package com.pelvinex.cbp.sdk.facade.util;

import android.content.Context;

/**
 * Holds the application context the SDK works with.
 */
public final class ContextHelper {

    private static ContextHelper instance;

    private final Context applicationContext;

    private ContextHelper(Context context) {
        this.applicationContext = context.getApplicationContext();
    }

    public static synchronized ContextHelper getInstance(Context context) {
        if (instance == null || instance.applicationContext != context.getApplicationContext()) {
            instance = new ContextHelper(context);
        }
        return instance;
    }

    public static Context getApplicationContext() {
        return instance != null ? instance.applicationContext : null;
    }
}
