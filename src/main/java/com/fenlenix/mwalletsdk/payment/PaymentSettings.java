package com.fenlenix.mwalletsdk.payment;

/**
 * Settings of a payment: how long, in milliseconds, it may stay active (0 or less: no limit).
 */
public class PaymentSettings {
    private final int timeout;

    public PaymentSettings(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }
}
