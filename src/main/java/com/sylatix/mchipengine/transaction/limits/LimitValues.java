package com.sylatix.mchipengine.transaction.limits;

/**
 * Defaults are three retries, three attempts, and 300000 ms (five minutes) for both timeout and
 * interval.
 */
public final class LimitValues {
    public int maxRetries = 3;
    public int maxAttempts = 3;
    public int timeoutMillis = 300000;
    public int intervalMillis = 300000;
}
