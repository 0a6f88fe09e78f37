/*
 * Passes key rollover events on to another listener while keeping CardManagerImpl's
 * rolloverInProgress flag in step. Suspension sets the flag and resumption clears it, each before
 * forwarding, so the delegate already sees the updated flag.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.interfaces.KeyRolloverEventListener;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class KeyRolloverEventForwarder implements KeyRolloverEventListener {
    private KeyRolloverEventListener delegate;
    private CardManagerImpl keyRolloverState;
    private LogUtils log = LogUtils.getInstance("SDK | " + KeyRolloverEventForwarder.class.getName());

    public KeyRolloverEventForwarder(KeyRolloverEventListener keyRolloverEventListener, CardManagerImpl cardManagerImpl) {
        this.delegate = keyRolloverEventListener;
        this.keyRolloverState = cardManagerImpl;
    }

    public void onTransactionsSuspended() {
        this.keyRolloverState.rolloverInProgress = true;
        this.delegate.onTransactionsSuspended();
    }

    public void onTransactionsResumed() {
        this.keyRolloverState.rolloverInProgress = false;
        this.delegate.onTransactionsResumed();
    }
}
