/*
 * Implements the advice manager so that the final assessment is always the advice the engine
 * recommended, whatever the transaction and terminal information say.
 */
package com.sylatix.mchipengine.utils;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;

/**
 * Used when the wallet hands no advice manager: the engine's own advice stands.
 */
public final class DefaultWalletAdviceManager implements WalletAdviceManager {

    @Override
    public Advice getFinalAssessment(AdviceAndReasons recommendedAdvice, TransactionInformation transactionInformation,
                                     TerminalInformation terminalInformation) {
        // Returns the recommended advice unchanged; a null recommendedAdvice makes this line throw
        // NullPointerException.
        return recommendedAdvice.getAdvice();
    }
}
