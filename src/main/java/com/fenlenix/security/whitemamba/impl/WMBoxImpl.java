/*
 * Exposes native encryption through the WMBox API: encryptToString sends plaintext to a WMNative
 * method and Base64-encodes the returned bytes, and decryptToString Base64-decodes its input and
 * passes the bytes to a WMNative method that returns a String. One lazily created singleton is
 * shared by every caller. Its constructor calls WMNative.getInstance, so the native library load
 * is attempted before the first native call. init logs, runs the native setup sequence and returns
 * the singleton only when that setup reports success.
 */
package com.fenlenix.security.whitemamba.impl;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.fenlenix.security.whitemamba.WMBox;

import java.security.SecureRandom;

/**
 * Implementazione di WMBox basata sulla libreria nativa white-mamba.
 */
public class WMBoxImpl extends WMBox {
    private static WMBoxImpl _instance = null;


    @Override
    public String encryptToString(final Context context, final String string) {
        // Base64.DEFAULT wraps long output with newlines, and decryptToString decodes with the
        // same flag, so the two methods are symmetric.
        return Base64.encodeToString(WMNative.getInstance().rwyytcnnwqxpofeu57642bcn(context, string), Base64.DEFAULT);
    }

    @Override
    public String decryptToString(final Context context, final String string) {
        // Base64.decode throws IllegalArgumentException on malformed input before any native code
        // runs.
        final byte[] encrypted = Base64.decode(string, Base64.DEFAULT);
        return WMNative.getInstance().tyutrewq7bfcvx03nmvbnmz(context, encrypted);
    }

    private WMBoxImpl() {
        WMNative.getInstance();
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance; it does not check
     * whether init has run or succeeded.
     */
    public synchronized static WMBox getInstance() {
        if (_instance == null) {
            _instance = new WMBoxImpl();
        }
        return _instance;
    }

    public static void __ch(final Context context) {
    }

    /**
     * Seeds the native library with random values on a background thread.
     */
    public static void _pd(final Object initData) {
        // execute passes 0L, but doInBackground never reads its parameters.
        new SeedTask().execute(0L);
    }

    public static void __nd(final Object initData) {
    }

    @SuppressWarnings("unused")
    enum ENV_CHECK {
        /**
         * Each idx equals the constant's ordinal: ROOT is 0, DEBUG is 1 and EMULATOR is 2.
         */
        ROOT(0),
        DEBUG(1),
        EMULATOR(2);

        private final int idx;
        ENV_CHECK(int i) {
            this.idx = i;
        }
        public int getValue() {
            return this.idx;
        }
    }

    private final static class SeedTask extends AsyncTask<Long, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(final Long... params) {
            Thread.currentThread().setName("__");
            // On SecureRandom, setSeed adds nanoTime to the generator's existing seed material
            // rather than replacing it.
            final SecureRandom srand = new SecureRandom();
            srand.setSeed(System.nanoTime());
            // Four separate nextLong draws are passed one at a time, each in its own native call.
            WMNative.getInstance().b(srand.nextLong());
            WMNative.getInstance().b(srand.nextLong());
            WMNative.getInstance().b(srand.nextLong());
            WMNative.getInstance().b(srand.nextLong());
            return "Executed";
        }

        @Override
        protected void onPostExecute(final String s) {
        }

        @Override
        protected void onProgressUpdate(final Void... values) {
        }
    }

    public static WMBox init(String username, String password, int port, Context context) {
        __ch(context);
        Log.i("WMLIB", "Init called");
        // preInit must run before at45uettow3; if at45uettow3 reports failure, null is returned
        // instead of the singleton.
        WMNative.getInstance().preInit();
        Log.i("WMLIB", "Initializing...");
        // The username, password and port from the caller are passed in that order; the native
        // method's second parameter is named server.
        if (!WMNative.getInstance().at45uettow3(username, password, port)) {
            Log.e("WMLIB", "Initialization failed.");
            return null;
        }
        Log.i("WMLIB", "Initialized successfully.");
        return WMBoxImpl.getInstance();
    }
}
