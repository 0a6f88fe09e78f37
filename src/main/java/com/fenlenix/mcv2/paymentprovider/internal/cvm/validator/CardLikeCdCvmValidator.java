/*
 * Validator for the CARD_LIKE model that keeps no authentication state: it reports 0 as the last
 * CDCVM time and ignores reset and transaction events.
 */
package com.fenlenix.mcv2.paymentprovider.internal.cvm.validator;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;

/**
 * Represents card-like CDCVM validator.
 */
public class CardLikeCdCvmValidator implements CdCvmValidator {

    @Override
    public long getTimeOfLastSuccessfulCdCvm() {
        return 0L;
    }

    @Override
    public void resetAuthStatus() {

    }

    @Override
    public void onTransactionCompleted(TransactionOutcome transactionOutcome) {

    }

    @Override
    public void onTransactionStopped() {

    }

}
