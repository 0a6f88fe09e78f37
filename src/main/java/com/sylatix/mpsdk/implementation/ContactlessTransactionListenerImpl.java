/*
 * Bridges the payment engine's contactless transaction callbacks to the app's
 * TransactionEventListener for one SessionCard. Completion and abort each record a transaction log
 * on the card, close the card, then notify the listener, so the listener receives an already
 * closed card. Incidents are forwarded straight on, with no logging or closing.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletContactlessTransactionListener;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class ContactlessTransactionListenerImpl implements WalletContactlessTransactionListener {
    private LogUtils log;
    private TransactionEventListener listener;
    private SessionCard payment;

    public ContactlessTransactionListenerImpl(SessionCard contactlessCard, TransactionEventListener transactionEventListener) {
        this.log = LogUtils.getInstance("SDK | " + ContactlessTransactionListenerImpl.class.getName());
        this.payment = contactlessCard;
        this.listener = transactionEventListener;
    }

    public void onContactlessTransactionCompleted(ContactlessLog contactlessLog) {
        // Only the four listed outcomes are stored; any other outcome skips storage but still
        // closes the card and notifies. An InvalidInput from storage is swallowed so the listener
        // is still told.
        switch (contactlessLog.getTransactionOutcome()) {
            case AUTHENTICATE_OFFLINE:
            case DECLINE_BY_CARD:
            case DECLINE_BY_TERMINAL:
            case AUTHORIZE_ONLINE:
                try {
                    this.payment.storeTransactionLog(new TransactionLogImpl(this.payment.getCardId(), contactlessLog));
                    break;
                } catch (InvalidInput ignored) {
                    break;
                }
        }
        this.payment.close();
        this.listener.onContactlessPaymentCompleted(this.payment, contactlessLog);
    }

    public void onContactlessTransactionIncident(Exception exc) {
        this.listener.onContactlessPaymentIncident(this.payment, exc);
    }

    public void onContactlessTransactionAbort(AbortReason abortReason, Exception exc) {
        new StringBuilder("abortReason= ").append(abortReason);
        try {
            // An abort is logged with no unpredictable number, the current time, zero amount and
            // currency code, cryptogram format 4 and an empty transaction id.
            this.payment.storeTransactionLog(new TransactionLogImpl(this.payment.getCardId(), null, System.currentTimeMillis(), 0, 0, (byte) 4, new byte[0]));
        } catch (InvalidInput ignored) {
        }
        this.payment.close();
        this.listener.onContactlessPaymentAborted(this.payment, abortReason, exc);
    }
}
