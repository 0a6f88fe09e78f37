package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Concrete implementation of the {@link WalletAdviceManager} interface
 * used to receive information about a transaction’s
 * {@link com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation} so that the Wallet can
 * assess the transaction risk and determine the assessed transaction risk level.
 */
public class AdviceManager implements WalletAdviceManager {
    private LogUtils logUtils = LogUtils.getInstance("SDK | "
            + AdviceManager.class.getName());

    /**
     * Passes the engine's recommended advice through unchanged, so the wallet never overrides it.
     * Reasons, transaction and terminal details are only read for unused text. recommendedAdvice
     * must be non-null because it is dereferenced first.
     */
    @Override
    public Advice getFinalAssessment(
            AdviceAndReasons recommendedAdvice,
            TransactionInformation transactionDetails,
            TerminalInformation terminalDetails) {
        Advice finalAdvice = recommendedAdvice.getAdvice();

        // debug messages are built but not emitted
        new StringBuilder("recommendedAdvice= ").append(finalAdvice);
        new StringBuilder("reasons= ").append(recommendedAdvice.getReasons());

        return finalAdvice;
    }

}
