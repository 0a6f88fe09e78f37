/*
 * Callback for starting a payment: success hands back the card chosen for payment, failure an
 * error.
 */
package com.fenlenix.mwalletsdk.listeners;

import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.model.card.WalletCard;

public interface StartPaymentListener {

    public void startPaymentSuccess(WalletCard cardForPayment);

    public void startPaymentFailed(IWalletError error);
}
