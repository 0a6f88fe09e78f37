/*
 * Checked exception whose message includes the missing instrument id. WalletErrorBuilder maps it
 * to CARD_NOT_PRESENT.
 */
package com.fenlenix.mwalletsdk.errors;

@SuppressWarnings("unused")
public class WalletCardNotFoundException extends Exception {
    public WalletCardNotFoundException(String instrumentId) {
        super("Card not found with instrument id: " + instrumentId);
    }
}
