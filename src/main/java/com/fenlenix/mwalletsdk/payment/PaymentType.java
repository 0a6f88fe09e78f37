/*
 * Distinguishes contactless payments from remote ones.
 */
package com.fenlenix.mwalletsdk.payment;

public enum PaymentType {
    CONTACTLESS,
    REMOTE;
}
