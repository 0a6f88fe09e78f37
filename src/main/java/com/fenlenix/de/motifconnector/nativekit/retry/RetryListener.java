package com.fenlenix.de.motifconnector.nativekit.retry;

/**
 * Told before each new attempt of a request; numOfRetry counts from 1.
 */
public interface RetryListener {

  public void onBeforeRetry(int numOfRetry, int millisBeforeRetry);

}
