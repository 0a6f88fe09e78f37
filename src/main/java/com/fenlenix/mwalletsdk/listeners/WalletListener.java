/*
 * Callback pair delivering either the current wallet object or the error that prevented getting
 * it.
 */
package com.fenlenix.mwalletsdk.listeners;

import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;

public interface WalletListener {

    public void onWalletAvailable(Wallet actualWallet);

    public void onError(IWalletError error);
}
