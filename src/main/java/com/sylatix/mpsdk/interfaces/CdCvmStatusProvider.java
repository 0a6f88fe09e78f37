/*
 * Lets callers ask whether CDCVM is enabled, blocked or passed for a card, and report finished
 * contactless payments and stopped transactions to the wallet.
 */
package com.sylatix.mpsdk.interfaces;

import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.Card;

/**
 * The wallet's on-device cardholder verification (CDCVM).
 */
public interface CdCvmStatusProvider {
    boolean isCdCvmEnabled();

    boolean isCdCvmBlocked();

    boolean isCdCvmSuccessful(Card card);

    long getTimeOfLastSuccessfulCdCvm();

    void onContactlessPaymentCompleted(Card card, ContactlessLog contactlessLog);

    void onTransactionStopped();
}
