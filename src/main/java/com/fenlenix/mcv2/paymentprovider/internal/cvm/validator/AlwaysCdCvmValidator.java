/*
 * Links CDCVM_ALWAYS transactions to the wallet's authentication service: the last successful
 * CDCVM time comes from its internal validator, and each completed transaction either resets the
 * user auth tracker or increments its transaction counter.
 */
package com.fenlenix.mcv2.paymentprovider.internal.cvm.validator;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.fenlenix.mwalletsdk.MWallet;

/**
 * Represents always CDCVM validator.
 */
public class AlwaysCdCvmValidator implements CdCvmValidator {

    @Override
    public long getTimeOfLastSuccessfulCdCvm() {
        return MWallet.getAuthenticationService().getInternalCdCvmValidator().getLastAuthTime();
    }

    @Override
    public void resetAuthStatus() {
        MWallet.getAuthenticationService().getUserAuthTracker().reset();
    }

    @Override
    public void onTransactionCompleted(TransactionOutcome transactionOutcome) {
        switch (transactionOutcome) {
            // WALLET_ACTION_REQUIRED clears the authentication status; every other outcome is
            // counted as a transaction.
            case WALLET_ACTION_REQUIRED:
                resetAuthStatus();
                break;
            default:
                incrementTransactionCounter();
        }
    }

    @Override
    public void onTransactionStopped() {

    }

    private void incrementTransactionCounter() {
        MWallet.getAuthenticationService().getUserAuthTracker().incrementTransactionCounter();
    }
}
