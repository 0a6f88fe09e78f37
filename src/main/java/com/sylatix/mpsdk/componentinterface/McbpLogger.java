package com.sylatix.mpsdk.componentinterface;

/**
 * Logger handed in by the wallet.
 */
public interface McbpLogger {
    void d(String message);

    void logDebug(String message);
}
