/*
 * Callback interface through which a wallet learns how a contactless payment ended: completed with
 * its log, aborted with a reason and an exception, or hit by an incident, plus a notice that the
 * transaction stopped.
 */
package com.sylatix.mpsdk.interfaces;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.Card;

/**
 * The outcomes of contactless payments, for the wallet.
 */
public interface TransactionEventListener {
    void onContactlessPaymentCompleted(Card card, ContactlessLog contactlessLog);

    void onContactlessPaymentAborted(Card card, AbortReason abortReason, Exception exception);

    void onContactlessPaymentIncident(Card card, Exception exception);

    void onTransactionStopped();
}
