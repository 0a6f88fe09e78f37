/*
 * Receives a server request's outcome, success or error, with the request, and a call before each
 * retry waits.
 */
package com.fenlenix.de.motifconnector;

public interface DEServerDelegate {

  public void HandleSuccessResult(DEServerResultSuccess serverResult, DEServerRequest originalRequest);

  public void HandleErrorResult(DEServerResultFailure serverResult, DEServerRequest originalRequest);

  public void onBeforeRetry(DEServerResultFailure serverResult, DEServerRequest originalRequest, int numOfRetry, int millisBeforeRetry);

}
