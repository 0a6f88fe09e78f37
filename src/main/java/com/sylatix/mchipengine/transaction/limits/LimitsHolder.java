/*
 * Holds four fixed limit constants and a public LimitValues instance created with its defaults.
 */
package com.sylatix.mchipengine.transaction.limits;

public final class LimitsHolder {
    private final int retryLimit = 3;
    private final int attemptLimit = 3;
    private final int timeoutLimit = 300000;
    private final int intervalLimit = 300000;
    public LimitValues limits = new LimitValues();
}
