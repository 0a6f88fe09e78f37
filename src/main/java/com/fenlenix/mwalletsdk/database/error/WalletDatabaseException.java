/*
 * Checked exception that only wraps an underlying cause, adding no message.
 */
package com.fenlenix.mwalletsdk.database.error;

public class WalletDatabaseException extends Exception {

    public WalletDatabaseException(Throwable wrappedError) {
        super(wrappedError);
    }
}
