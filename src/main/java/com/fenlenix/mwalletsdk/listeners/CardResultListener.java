/*
 * Callback pair for a single-card lookup, delivering either the requested card or an error.
 */
package com.fenlenix.mwalletsdk.listeners;

import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.model.card.WalletCard;

public interface CardResultListener {

    public void onCardAvailable(WalletCard requestedCard);

    public void onError(IWalletError error);
}
