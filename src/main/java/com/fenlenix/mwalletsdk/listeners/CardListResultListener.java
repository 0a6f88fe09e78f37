/*
 * Callback pair for a request returning several wallet cards: the list on success, or an error.
 */
package com.fenlenix.mwalletsdk.listeners;

import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.model.card.WalletCard;

import java.util.List;

public interface CardListResultListener {

    public void onCardsAvailable(List<WalletCard> avaliableCards);

    public void onError(IWalletError error);
}
