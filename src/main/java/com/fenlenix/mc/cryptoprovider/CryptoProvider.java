/*
 * Builds a new MCBP crypto engine for the given Android context on each call.
 */
package com.fenlenix.mc.cryptoprovider;

import android.content.Context;

import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.mcbp.androidcrypto.McbpCryptoEngineFactory;

public class CryptoProvider {

    public static McbpCryptoServices getCryptoEngine(Context context) {
        return new McbpCryptoEngineFactory().getCryptoEngine(context);
    }
}
