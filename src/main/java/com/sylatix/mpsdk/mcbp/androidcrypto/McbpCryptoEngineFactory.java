/*
 * Chooses a crypto engine by Android API level: below API 23 (M) it builds the RSA-wrapping
 * AsymmetricCryptoEngine, otherwise a SymmetricCryptoEngine. A GeneralSecurityException or
 * IOException from either constructor is logged and becomes a null return, so callers must check
 * for null.
 */
package com.sylatix.mpsdk.mcbp.androidcrypto;

import android.content.Context;
import android.os.Build;

import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Factory for creating an McbpCryptoEngine.
 */
public class McbpCryptoEngineFactory {


    public McbpCryptoEngineFactory() {
    }

    /**
     * getCryptoEngine
     *
     * @param anApplicationContext
     * @return a reference to the initialized crypto engine, or null if it wasn't possible to create the engine.
     */
    public McbpCryptoServices getCryptoEngine(Context anApplicationContext) {

        LogUtils mLogUtils = LogUtils.getInstance("ANDROID_CRYPTO | " + McbpCryptoEngineFactory.class.getName());
        McbpCryptoServices cryptoEngine = null;

        mLogUtils.beginLog("getCryptoEngine");
        try {

            // SDK_INT 22 and below take the asymmetric path; 23 and above take the symmetric one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mLogUtils.debugLog("returning AsymmetricCryptoEngine");
                cryptoEngine = new AsymmetricCryptoEngine(anApplicationContext);
            } else {
                mLogUtils.debugLog("returning SymmetricCryptoEngine");
                cryptoEngine = new SymmetricCryptoEngine(anApplicationContext);
            }
        } catch (GeneralSecurityException | IOException aE) {
            mLogUtils.errorLog(aE, "Unable to create CryptoEngine");
            cryptoEngine = null;
        } finally {
            mLogUtils.endLog("getCryptoEngine");
        }

        return cryptoEngine;
    }

}
