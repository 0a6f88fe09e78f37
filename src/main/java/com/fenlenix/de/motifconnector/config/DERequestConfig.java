package com.fenlenix.de.motifconnector.config;

/**
 * Retry settings of one request; they take the place of the server config's.
 */
public class DERequestConfig {

  private final int retryCount;
  private final int defaultRetryDelay;
  private RetryTimingStrategy timingStrategy;

  public DERequestConfig(int retryCount, int defaultRetryDelay) {
    this.retryCount = retryCount;
    this.defaultRetryDelay = defaultRetryDelay;
  }

  public void setTimingStrategy(RetryTimingStrategy timingStrategy) {
    this.timingStrategy = timingStrategy;
  }

  public int getRetryCount() {
    return retryCount;
  }

  /**
   * Milliseconds before the given retry (counting from 1).
   */
  public int getRetryTime(int attempt) {
    return timingStrategy != null ? timingStrategy.getRetryTime(attempt) : defaultRetryDelay;
  }

  public interface RetryTimingStrategy {

    public int getRetryTime(int attempt);

  }
}
