/*
 * Fixed-message checked exception, which WalletErrorBuilder.fromException maps to
 * NFC_NOT_SUPPORTED.
 */
package com.fenlenix.mwalletsdk.errors;

public class NFCNotSupportedException extends Exception {
    public NFCNotSupportedException() {
        super("NFC not supported");
    }
}
