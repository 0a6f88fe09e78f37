package com.sylatix.mpsdk.interfaces;

/**
 * Told when a key rollover holds payments back, and when it lets them go.
 */
public interface KeyRolloverEventListener {
    void onTransactionsSuspended();

    void onTransactionsResumed();
}
