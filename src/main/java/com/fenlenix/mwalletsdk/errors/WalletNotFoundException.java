/*
 * Fixed-message exception that WalletErrorBuilder.fromException turns into WALLET_NOT_INITIALIZED.
 */
package com.fenlenix.mwalletsdk.errors;

public class WalletNotFoundException extends Exception {
    public WalletNotFoundException() {
        super("No wallet present.");
    }
}
