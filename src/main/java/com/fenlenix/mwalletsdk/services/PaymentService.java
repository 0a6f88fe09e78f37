/*
 * Declares payment operations keyed by card id: checking whether a card can pay, starting and
 * stopping a payment, registering as the preferred HCE service, and suspending default-card
 * payments.
 */
package com.fenlenix.mwalletsdk.services;

import android.app.Activity;

import com.fenlenix.mwalletsdk.errors.WalletCardNotFoundException;
import com.fenlenix.mwalletsdk.listeners.StartPaymentListener;
import com.fenlenix.mwalletsdk.payment.PaymentSettings;

/**
 * Service responsible with wallet payment requests.
 */
public interface PaymentService {

    boolean canPay(String cardId) throws WalletCardNotFoundException;

    void startPay(String cardId, PaymentSettings paymentSettings, StartPaymentListener listener);

    boolean setAppAsPreferredHCEService(Activity applicationContext, boolean makeAsDefault);

    void stopPayment();

    void suspendDefaultCardsPayments(boolean suspendPayments);
}
