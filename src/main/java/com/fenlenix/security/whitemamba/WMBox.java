package com.fenlenix.security.whitemamba;

import android.content.Context;

import com.fenlenix.security.whitemamba.impl.WMBoxImpl;

/**
 * WMBox è un interfacciamento agli oggetti di cifrazione/decifrazione. Si occupa di effettuare le opportune operazioni
 * di cifrazione e decifrazione.
 */
public abstract class WMBox {
    public abstract String encryptToString(Context context, String string);

    public abstract String decryptToString(Context context, String string);

    /**
     * Runs the native setup through WMBoxImpl.init, then returns the same shared instance that
     * getInstance yields.
     */
    public static WMBox init(String username, String password, int port, Context context) {
        WMBoxImpl.init(username, password, port, context);
        return WMBoxImpl.getInstance();
    }

    public static WMBox getInstance() {
        return WMBoxImpl.getInstance();
    }
}
