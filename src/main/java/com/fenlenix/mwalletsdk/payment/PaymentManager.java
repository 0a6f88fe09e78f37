/*
 * Contract for the payment side of the wallet: activating and choosing a card, starting and
 * stopping payments, reacting to deactivation and timeouts, and exposing the HCE processor.
 */
package com.fenlenix.mwalletsdk.payment;

import com.fenlenix.mwalletsdk.hce.HCEProcessor;
import com.fenlenix.mwalletsdk.model.card.WalletCard;

public interface PaymentManager {

    void activateCardForPayment(WalletCard card) throws PaymentActivationException;

    WalletCard getSelectedCardForPayment();

    HCEProcessor getHCEProcessor();

    boolean canPay(WalletCard card);

    void onDeactivated(int reason);

    void startPay(WalletCard walletCard, PaymentSettings paymentSettings) throws PaymentActivationException;

    void onPaymentTimeout();

    void suspendDefaultCardsPayments(boolean suspend);

    boolean isPaymentInitialized();

    void stopPayment();


}
