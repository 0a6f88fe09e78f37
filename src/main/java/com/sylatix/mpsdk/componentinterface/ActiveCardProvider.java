package com.sylatix.mpsdk.componentinterface;

/**
 * Chooses the card that answers a payment; handed in by the wallet.
 */
public interface ActiveCardProvider {
    Card getActiveCard(PaymentContext paymentContext, CardManager cardManager);
}
