/*
 * Gets a request's outcome: onSuccess with response and request, onError with the error alone.
 */
package com.fenlenix.de.motifconnector.nativekit;

import com.fenlenix.de.motifconnector.nativekit.error.IDEError;

public interface DEMotifRequestCallback {

  public void onSuccess(DEMotifResponse response, DEMotifRequest request);

  public void onError(IDEError error);

}
