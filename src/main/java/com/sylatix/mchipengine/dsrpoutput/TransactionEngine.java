package com.sylatix.mchipengine.dsrpoutput;

import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.transaction.context.TransactionContext;

/**
 * One transaction in progress: a tap answered APDU by APDU, or a remote payment.
 */
public abstract class TransactionEngine {

    public boolean initialize() {
        return true;
    }

    /** Ends the transaction; its timer stops with it. */
    public void release() {
        stopTimer();
    }

    public void stopTimer() {
    }

    public boolean isTimerSupported() {
        return false;
    }

    public TransactionContext getContext() {
        return null;
    }

    public TransactionContext getTransactionContext() {
        return getContext();
    }

    public TransactionContext getDsrpTransactionEngine() {
        return getTransactionContext();
    }

    public boolean isEligible() throws MChipEngineException {
        return true;
    }
}
