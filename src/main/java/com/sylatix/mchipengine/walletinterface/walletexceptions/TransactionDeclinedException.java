package com.sylatix.mchipengine.walletinterface.walletexceptions;

/**
 * Checked exception carrying a message only, raised for a declined transaction.
 */
public class TransactionDeclinedException extends Exception {

    public TransactionDeclinedException(String message) {
        super(message);
    }
}
