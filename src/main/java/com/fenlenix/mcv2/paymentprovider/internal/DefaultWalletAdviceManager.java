/*
 * Makes the final payment decision from the engine's internal advice. Transit transactions are
 * always declined; a TRY_AGAIN whose only reason is a missing CDCVM turns into PROCEED when the
 * wallet uses device unlock as CDCVM; any other TRY_AGAIN becomes DECLINE when declineDoubleTap is
 * set; all other advice passes through unchanged.
 */
package com.fenlenix.mcv2.paymentprovider.internal;

import android.util.Log;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.RichTransactionType;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;
import com.fenlenix.mwalletsdk.configuration.WalletCdCvmModel;

import java.util.List;

public class DefaultWalletAdviceManager implements WalletAdviceManager
{

    /**
     * When true, a TRY_AGAIN that is not the single missing-CDCVM case is turned into DECLINE
     * instead of being returned for a second tap.
     */
    private final boolean declineDoubleTap;
    private WalletCdCvmModel walletCdCvmModel;

    public DefaultWalletAdviceManager(boolean declineDoubleTap, WalletCdCvmModel walletCdCvmModel)
    {

        this.declineDoubleTap = declineDoubleTap;
        this.walletCdCvmModel = walletCdCvmModel;
    }

    @Override
    public Advice getFinalAssessment(AdviceAndReasons internalAdvice,
                                     TransactionInformation transactionInformation,
                                     TerminalInformation terminalInformation)
    {
        return processInternalAdvice(internalAdvice, transactionInformation, terminalInformation);
    }

    /**
     * In case of transit transaction in any case we decline it. Otherwise handles the double tap advice.
     */
    private Advice processInternalAdvice(AdviceAndReasons adviceAndReasons,
                                         TransactionInformation transactionInformation,
                                         TerminalInformation terminalInformation)
    {

        Advice returnAdvice = adviceAndReasons.getAdvice();

        // The transit check runs before the advice is read, so even an engine PROCEED is declined
        // for transit.
        if (transactionInformation.getRichTransactionType() == RichTransactionType.TRANSIT)
        {
            return Advice.DECLINE;
        }

        if (adviceAndReasons.getAdvice() == Advice.TRY_AGAIN)
        {

            // This check comes before declineDoubleTap, so with DEVICE_UNLOCK and reasons
            // [MISSING_CDCVM] the result is PROCEED even when double taps are declined.
            if (checkCardLikeV1ProfileCompat(adviceAndReasons.getReasons()))
            {
                return Advice.PROCEED;
            }

            if (declineDoubleTap)
            {
                return Advice.DECLINE;
            }

            setupSecondTapReasons(adviceAndReasons.getReasons());
        }
        else
        {
            resetSecondTapReasons();
        }

        // returnAdvice is the engine's advice as read on entry, so TRY_AGAIN reaches here only
        // when declineDoubleTap is false.
        return returnAdvice;
    }

    private boolean checkCardLikeV1ProfileCompat(List<Reason> reasons)
    {
        Log.d("DefWalletAdviceManager", "checkCardLikeV1ProfileCompat");
        // True only for exactly one reason: [MISSING_CDCVM] qualifies, while [MISSING_CDCVM plus
        // any other reason] does not.
        return reasons.size() == 1 &&
                reasons.contains(Reason.MISSING_CDCVM) &&
                WalletCdCvmModel.DEVICE_UNLOCK == walletCdCvmModel;
    }

    private void setupSecondTapReasons(List<Reason> reasons)
    {
    }

    private void resetSecondTapReasons()
    {
    }
}
