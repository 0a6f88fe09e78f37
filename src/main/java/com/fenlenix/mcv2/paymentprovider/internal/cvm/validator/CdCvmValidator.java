package com.fenlenix.mcv2.paymentprovider.internal.cvm.validator;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;

/**
 * Represents CDCVM validator.
 */
public interface CdCvmValidator {

    /**
     * Returns time of last successful CDCVM.
     * @return Time of last successful CDCVM.
     */
    long getTimeOfLastSuccessfulCdCvm();

    /**
     * Resets user's authentication status.
     */
    void resetAuthStatus();

    /**
     * On transaction completed.
     */
    void onTransactionCompleted(TransactionOutcome transactionOutcome);

    /**
     * On transaction stopped.
     */
    void onTransactionStopped();
}
