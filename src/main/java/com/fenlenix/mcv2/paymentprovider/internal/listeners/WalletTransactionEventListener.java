/*
 * Broadcasts each transaction event it receives (completed, incident, aborted, stopped) to every
 * registered TransactionEventListener, so several handlers can observe the same payment. Listeners
 * are added and removed through addListener and removeListener and are called in registration
 * order.
 */
package com.fenlenix.mcv2.paymentprovider.internal.listeners;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Wallet SDK transaction event listener.
 */
public class WalletTransactionEventListener implements TransactionEventListener {

    /**
     * Registering the same listener twice makes it receive every event twice, and removeListener
     * drops only one of those entries. Changing the list from within a callback can throw
     * ConcurrentModificationException.
     */
    private final List<TransactionEventListener> listeners;

    public WalletTransactionEventListener() {
        listeners = new ArrayList<>();
    }

    public void addListener(TransactionEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TransactionEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onContactlessPaymentCompleted(Card card, ContactlessLog contactlessLog) {
        // An exception thrown by one listener stops the loop, so later listeners miss that event.
        for (TransactionEventListener listener : listeners) {
            listener.onContactlessPaymentCompleted(card, contactlessLog);
        }
    }

    @Override
    public void onContactlessPaymentIncident(Card card, Exception e) {
        for (TransactionEventListener listener : listeners) {
            listener.onContactlessPaymentIncident(card, e);
        }
    }

    @Override
    public void onContactlessPaymentAborted(Card card, AbortReason abortReason, Exception e) {
        for (TransactionEventListener listener : listeners) {
            listener.onContactlessPaymentAborted(card, abortReason, e);
        }
    }

    @Override
    public void onTransactionStopped() {
        for (TransactionEventListener listener : listeners) {
            listener.onTransactionStopped();
        }
    }

}
