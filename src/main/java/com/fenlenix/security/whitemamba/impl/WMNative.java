/*
 * Loads the "white-mamba" native library once, through a lazily created singleton, and exposes its
 * native methods to the Java side. If the load throws UnsatisfiedLinkError, the error is logged
 * three ways and libraryLoaded stays false. Any later call to a native method then fails with
 * UnsatisfiedLinkError. preInit forwards a fixed string to a private native method.
 */
package com.fenlenix.security.whitemamba.impl;

import android.content.Context;
import android.util.Log;

/**
 * WMNative
 */
public class WMNative {
    private static WMNative _instance = null;

    /**
     * Static and written only by the constructor, so after getInstance it reports whether the
     * single load attempt succeeded.
     */
    private static boolean libraryLoaded = false;

    public boolean wasNativeLibraryLoaded() {
        return libraryLoaded;
    }

    private WMNative() {
        try {
            // Runs only inside the constructor, which getInstance calls at most once, so the load
            // is attempted once per process.
            System.loadLibrary("white-mamba");
            libraryLoaded = true;
            Log.i("WMLIB", "loadLibrary Succeeded");
        } catch (UnsatisfiedLinkError e) {
            WMLog.e(e);
            e.printStackTrace();
            Log.e("WMLIB", "loadLibrary error: " + e.getMessage(), e);
        }
    }

    public synchronized static WMNative getInstance() {
        if (_instance == null) {
            _instance = new WMNative();
        }
        return _instance;
    }

    /**
     * Calls the native pre-initialization before the library is initialized.
     */
    public void preInit() {
        Log.i("WMLIB", "preInit...");
        yirw685774JYYUREjhf("a8c800144d52a81da968a51224e41daa");
        Log.i("WMLIB", "preInit done.");
    }

    public native void b(long param);

    public native boolean at45uettow3(String username, String server, int portN);

    private native void yirw685774JYYUREjhf(String key);

    public native byte[] rwyytcnnwqxpofeu57642bcn(Context context, String plain);

    public native String tyutrewq7bfcvx03nmvbnmz(Context context, byte[] byby);
}
