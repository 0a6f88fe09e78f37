package com.sylatix.mpsdk.mcbp.nativecrypto;

import android.content.Context;

import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;

public class McbpNativeCryptoEngineFactory {

    /**
     * Creates an instance of type NativeCryptoEngine.
     * If the engine cannot be created, the error is logged and null is returned.
     */
    public McbpCryptoServices getCryptoEngine(final Context context) {
        // Each call fetches a logger tagged with the native crypto prefix and this class name.
        final LogUtils logInstance = LogUtils.getInstance(
                "NATIVE CRYPTO |" + McbpNativeCryptoEngineFactory.class.getName());
        try {
            logInstance.debugLog("returning NativeCryptoEngine");

            // Only GeneralSecurityException is caught here; any other exception from the
            // constructor reaches the caller.
            return new NativeCryptoEngine(context);
        } catch (final GeneralSecurityException e) {
            logInstance.errorLog(e, "Unable to create Native CryptoEngine");
        }
        return null;
    }
}
