/*
 * Lets the wallet have the last word on a transaction: it gets the engine's recommended advice and
 * reasons, together with transaction and terminal details, and returns the advice to apply, which
 * need not match the recommendation.
 */
package com.sylatix.mchipengine.walletinterface.walletcallbacks;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;

public interface WalletAdviceManager {

    Advice getFinalAssessment(AdviceAndReasons recommendedAdvice, TransactionInformation transactionInformation,
                              TerminalInformation terminalInformation);
}
