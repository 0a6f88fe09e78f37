/*
 * Checked exception with a fixed message, which WalletErrorBuilder.fromException maps to
 * GENERAL_ERROR.
 */
package com.fenlenix.mwalletsdk.errors;

public class InvalidSecurityException extends Exception {
    public InvalidSecurityException() {
        super("Device not secure");
    }
}
