/*
 * Callback pair delivering either a list of card transactions or the error that prevented
 * retrieving them.
 */
package com.fenlenix.mwalletsdk.listeners;

import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.model.card.CardTransaction;

import java.util.List;

public interface CardTransactionsListener {

    public void onTransactionsAvailable(List<CardTransaction> avaliableTransactions);

    public void onError(IWalletError error);
}
