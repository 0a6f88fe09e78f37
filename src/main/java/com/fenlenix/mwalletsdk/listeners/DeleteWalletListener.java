/*
 * Callback telling the caller whether wallet deletion succeeded or failed with an error.
 */
package com.fenlenix.mwalletsdk.listeners;

import com.fenlenix.mwalletsdk.errors.IWalletError;

public interface DeleteWalletListener {
    public void onWalletDeleteSuccess();
    public void onWalletDeleteError(IWalletError error);
}
