package com.fenlenix.mwalletsdk.notifications;

/**
 * This exception is thrown when a wallet related push notification is received but
 * cannot be processed correctly (e.g. invalid format)
 */
public class InvalidWalletPushException extends Exception {

    public InvalidWalletPushException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Wraps the underlying parse or lookup failure as the cause, so callers only need to catch
     * this one type.
     */
    public InvalidWalletPushException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
