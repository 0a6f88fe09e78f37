package com.fenlenix.de.motifconnector.nativekit.retry;

public interface TimingStrategy {

  /**
   * Milliseconds to wait before the given retry (counting from 1).
   */
  public int getRetryDelay(int attempt);

}
