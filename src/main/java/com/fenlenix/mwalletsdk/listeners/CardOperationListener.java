/*
 * Callback for a card operation: completion carries nothing, while failure reports which operation
 * failed and why.
 */
package com.fenlenix.mwalletsdk.listeners;

import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.model.CardOperation;

public interface CardOperationListener {
    public void onOperationFail(CardOperation operation, IWalletError error);
    public void onOperationDone();
}
