/*
 * Fixed-message checked exception, which WalletErrorBuilder.fromException maps to NFC_NOT_ENABLED.
 */
package com.fenlenix.mwalletsdk.errors;

public class NFCNotEnabledException extends Exception {
    public NFCNotEnabledException() {
        super("NFC not enabled");
    }
}
