/*
 * Callback telling the caller whether wallet creation succeeded or failed with an error.
 */
package com.fenlenix.mwalletsdk.listeners;

import com.fenlenix.mwalletsdk.errors.IWalletError;

public interface CreateWalletListener {
    public void onWalletCreateSuccess();
    public void onWalletCreateError(IWalletError error);
}
