/*
 * Plain holder of one request's retry count, base delay and optional TimingStrategy; it does no
 * checking, so zero or negative values are kept as given.
 */
package com.fenlenix.de.motifconnector.nativekit.retry;

/**
 * Per-request retries; without a TimingStrategy every retry waits defaultRetryDelay (linear).
 */
public class RetryPolicy {

  private final int retryCount;
  private final int defaultRetryDelay;
  /**
   * Null when built with the two-argument constructor.
   */
  private final TimingStrategy timingStrategy;

  public RetryPolicy(int retryCount, int defaultRetryDelay) {
    this(retryCount, defaultRetryDelay, null);
  }

  public RetryPolicy(int retryCount, int defaultRetryDelay, TimingStrategy timingStrategy) {
    this.retryCount = retryCount;
    this.defaultRetryDelay = defaultRetryDelay;
    this.timingStrategy = timingStrategy;
  }

  public int getRetryCount() {
    return retryCount;
  }

  public int getDefaultRetryDelay() {
    return defaultRetryDelay;
  }

  public TimingStrategy getTimingStrategy() {
    return timingStrategy;
  }
}
