/*
 * Checked exception thrown when activating a card or starting a payment fails; one constructor
 * keeps a WalletDatabaseException as its cause.
 */
package com.fenlenix.mwalletsdk.payment;

import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;

public class PaymentActivationException extends Exception {
    public PaymentActivationException(String detailMessage) {
        super(detailMessage);
    }

    public PaymentActivationException(String message, Exception cause) {
        super(message, cause);
    }

    public PaymentActivationException(WalletDatabaseException e) {
        super(e);
    }
}
