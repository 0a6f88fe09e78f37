/*
 * Holds the card, settings and listener of a payment request that has not started yet, stamped
 * with the time it was created.
 */
package com.fenlenix.mwalletsdk.payment;

import com.fenlenix.mwalletsdk.listeners.StartPaymentListener;
import com.fenlenix.mwalletsdk.model.card.WalletCard;

public class PendingPaymentContext {
    private WalletCard walletCard;
    private PaymentSettings paymentSettings;
    private final long timeStamp;
    private StartPaymentListener listener;


    public PendingPaymentContext(WalletCard walletCard, PaymentSettings paymentSettings, StartPaymentListener listener) {
        this.walletCard = walletCard;
        this.paymentSettings = paymentSettings;
        // Wall-clock milliseconds taken once at construction, so the age of the request is
        // System.currentTimeMillis() minus getTimeStamp(); the class has no setters, so no field
        // changes after construction.
        this.timeStamp = System.currentTimeMillis();
        this.listener = listener;

    }

    public WalletCard getWalletCard() {
        return walletCard;
    }

    public PaymentSettings getPaymentSettings() {
        return paymentSettings;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public StartPaymentListener getListener() {
        return listener;
    }
}
