/*
 * Client contract for posting motif service requests with optional retry notification, building
 * requests with or without an explicit domain and app, managing the session id, and downloading
 * assets while a listener follows the progress.
 */
package com.fenlenix.de.motifconnector.nativekit;

import com.fenlenix.de.motifconnector.nativekit.assets.DEAssetDownloadRequest;
import com.fenlenix.de.motifconnector.nativekit.retry.RetryListener;

public interface IDEMotifClient {

  public void postRequest(DEMotifRequest request, DEMotifRequestCallback callback);

  public void postRequest(DEMotifRequest request, DEMotifRequestCallback callback, RetryListener retryListener);

  public DEMotifRequest buildRequestForService(String domainName, String appId, String serviceName, String operationName, boolean secure);

  public DEMotifRequest buildRequestForService(String serviceName, String operationName, boolean secure);

  public void forceSessionId(String sid);

  public void invalidateSession();

  public boolean isSessionAvailable();

  public void downloadAssets(DEAssetDownloadRequest downloadRequest, DEAssetDownloadListener downloadListener);

}
