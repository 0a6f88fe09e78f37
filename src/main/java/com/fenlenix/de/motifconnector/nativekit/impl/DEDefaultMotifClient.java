/*
 * Implements the motif client on top of an IDEServerManager and a DENetworkSession that holds the
 * session id. postRequest rejects secure requests when there is no session and otherwise attaches
 * the sid. It turns any retry policy into a DERequestConfig, sends the request, then parses each
 * success into a DEMotifResponse. That response updates the session before the callback decides
 * between onSuccess and onError. downloadAssets builds a non-secure appcont/assetdld request whose
 * header carries the asset and versions. It hands that request to the server manager along with an
 * AssetDownloadListenersAggregator wrapping the caller's listener.
 */
package com.fenlenix.de.motifconnector.nativekit.impl;

import android.content.Context;

import com.fenlenix.de.motifconnector.DEServerDelegate;
import com.fenlenix.de.motifconnector.DEServerRequest;
import com.fenlenix.de.motifconnector.DEServerResultFailure;
import com.fenlenix.de.motifconnector.DEServerResultSuccess;
import com.fenlenix.de.motifconnector.IDEServerManager;
import com.fenlenix.de.motifconnector.config.DEConnectorProvider;
import com.fenlenix.de.motifconnector.config.DERequestConfig;
import com.fenlenix.de.motifconnector.config.DEServerConfig;
import com.fenlenix.de.motifconnector.nativekit.DEAssetDownloadListener;
import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifRequestCallback;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.DENetworkSession;
import com.fenlenix.de.motifconnector.nativekit.IDEMotifClient;
import com.fenlenix.de.motifconnector.nativekit.assets.DEAssetDownloadRequest;
import com.fenlenix.de.motifconnector.nativekit.assets.impl.AssetDownloadListenersAggregator;
import com.fenlenix.de.motifconnector.nativekit.error.DEError;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.de.motifconnector.nativekit.retry.RetryListener;
import com.fenlenix.de.motifconnector.nativekit.retry.RetryPolicy;
import com.fenlenix.de.motifconnector.nativekit.retry.TimingStrategy;

import org.json.JSONException;

public class DEDefaultMotifClient implements IDEMotifClient {

  /**
   * Operation and service names that downloadAssets uses to build its request.
   */
  public final static String ASSETDLD_OP = "assetdld";
  public final static String APPCONT_SRV = "appcont";

  private IDEServerManager serverManager;
  private DENetworkSession networkSession;
  /**
   * Default app and domain for the three-argument buildRequestForService; the first constructor
   * leaves both null.
   */
  private String app;
  private String dom;

  /**
   * Initializes the shared connector provider with the config before taking its instance, so
   * getSharedInstance sees this configuration.
   */
  public DEDefaultMotifClient(DEServerConfig config, Context context){
    // initialization of connector provider
    DEConnectorProvider.initialize(context, config);
    this.serverManager = DEConnectorProvider.getSharedInstance();
    networkSession = new DENetworkSession();
  }

  public DEDefaultMotifClient(DEServerConfig config, Context context, String app, String dom){
    // initialization of connector provider
    DEConnectorProvider.initialize(context, config);
    this.app = app;
    this.dom = dom;
    this.serverManager = DEConnectorProvider.getSharedInstance();
    networkSession = new DENetworkSession();
  }

  /**
   * Takes a ready server manager and skips DEConnectorProvider entirely.
   */
  public DEDefaultMotifClient(IDEServerManager serverManager, String app, String dom){
    this.app = app;
    this.dom = dom;
    this.serverManager = serverManager;
    networkSession = new DENetworkSession();
  }

  @Override
  public DEMotifRequest buildRequestForService(String serviceName, String operationName, boolean secure) {
    // Uses the stored domain and app, so downloadAssets also depends on them.
    return new DEMotifRequest(this.dom, this.app, serviceName, operationName, secure);
  }

  @Override
  public DEMotifRequest buildRequestForService(String domainName, String appName, String serviceName, String operationName, boolean secure) {
    return new DEMotifRequest(domainName, appName, serviceName, operationName, secure);
  }

  @Override
  public void postRequest(final DEMotifRequest request, final DEMotifRequestCallback callback, final RetryListener retryListener){

    // if the secure parameter of the request is checked and there is no sid set on the current
    // session the method invokes onError and stop the execution of the request.
    if (request.isSecure() && !networkSession.isSessionAvailable()) {
      callback.onError(new DEError(IDEError.DEErrorCode.NoSidError, "Request is secure but no session is available"));
      return;
    }

    // The sid is attached whenever a session exists, even on non-secure requests.
    if (networkSession.isSessionAvailable()) {
      request.addSessionId(networkSession.getSid());
    }

    // Null when the request has no retry policy; buildServerRequest receives that null as is.
    final DERequestConfig configForRequest = createRequestConfig(request);

    DEServerRequest serverRequest = serverManager.buildServerRequest(request.getRequestObject(), configForRequest);

    // make the request
    serverManager.Request(serverRequest, new DEServerDelegate() {

      @Override
      public void HandleSuccessResult(DEServerResultSuccess serverResult, DEServerRequest originalRequest) {
        // The session is updated from every parsed response, including ones that carry a motif
        // error, before the callback runs.
        DEMotifResponse response = DEMotifResponse.fromMotifResult(serverResult);
        networkSession.updateWithResponse(response, request);

        // A transport-level success can still be a motif error, which is reported through onError
        // rather than onSuccess.
        if(response.isMotifError()){
          IDEError error = DEError.buildErrorWithMotifResponse(response);
          callback.onError(error);
        }else{
          callback.onSuccess(response, request);
        }
      }

      @Override
      public void HandleErrorResult(DEServerResultFailure serverResult, DEServerRequest originalRequest) {
        callback.onError(DEError.buildErrorWithError(serverResult));
      }

      @Override
      public void onBeforeRetry(DEServerResultFailure serverResult, DEServerRequest originalRequest, int numOfRetry, int millsOfBeforeRetry) {
        // here we call the retry callback
        if (retryListener != null) {
          // The retry listener is optional; without it, retries go unnoticed by the caller.
          retryListener.onBeforeRetry(numOfRetry, millsOfBeforeRetry);
        }
      }
    });

  }

  /**
   * Maps the request's RetryPolicy to a server config: retry count and default delay, plus an
   * adapter that picks the delay for each attempt.
   */
  private DERequestConfig createRequestConfig(DEMotifRequest request){
    if (request != null && request.getRetryPolicy() != null) {
      final RetryPolicy retryPolicy = request.getRetryPolicy();
      final DERequestConfig requestConfig = new DERequestConfig(retryPolicy.getRetryCount(), retryPolicy.getDefaultRetryDelay());
      final DERequestConfig.RetryTimingStrategy adapter = new TimingStrategyAdapter(retryPolicy);
      requestConfig.setTimingStrategy(adapter);
      return requestConfig;
    }

    return null;
  }

  /**
   * Bridges the server's RetryTimingStrategy to the policy's TimingStrategy.
   */
  private static class TimingStrategyAdapter implements DERequestConfig.RetryTimingStrategy {

    private final RetryPolicy retryPolicy;

    public TimingStrategyAdapter(RetryPolicy retryPolicy) {
      this.retryPolicy = retryPolicy;
    }

    @Override
    public int getRetryTime(int attempt) {
      final TimingStrategy timingStrategy = this.retryPolicy.getTimingStrategy();
      // Reads the strategy on every call. For example, with no timing strategy and a default delay
      // of 500, attempts 1, 2 and 3 each get 500.
      return timingStrategy != null ? timingStrategy.getRetryDelay(attempt) : this.retryPolicy.getDefaultRetryDelay();
    }
  } 

  @Override
  public void postRequest(final DEMotifRequest request, final DEMotifRequestCallback callback) {
    // Posting without a retry listener.
    postRequest(request, callback, null);
  }

  @Override
  public void forceSessionId(String sid) {
    networkSession.setSid(sid);
  }

  @Override
  public void invalidateSession() {
    // Clears the session by setting the sid to null.
    networkSession.setSid(null);
  }

  @Override
  public boolean isSessionAvailable(){
    return networkSession.isSessionAvailable();
  }

  @Override
  public void downloadAssets(DEAssetDownloadRequest downloadRequest, DEAssetDownloadListener downloadListener) {
    // The download request is built as non-secure and goes straight to the server manager instead
    // of through postRequest, so no session id is attached and no secure check applies.
    DEMotifRequest motifRequest = buildRequestForService(APPCONT_SRV, ASSETDLD_OP, false);
    try {
      fillDownloadRequestContent(motifRequest, downloadRequest);
    } catch (JSONException e) {
      // A header field that fails to serialize aborts the call with an unchecked exception rather
      // than notifying the listener.
      throw new RuntimeException("Invalid download request");
    }

    // Uses the overload without a request config, so this request carries no retry policy.
    DEServerRequest serverRequest = serverManager.buildServerRequest(motifRequest.getRequestObject());
    AssetDownloadListenersAggregator downloadListenerAggregator = new AssetDownloadListenersAggregator(downloadListener);
    // The same aggregator fills all three listener arguments, and files are written under the
    // request's deploy path.
    serverManager.downloadAssetsTo(serverRequest, downloadRequest.getDeployPath(), downloadListenerAggregator, downloadListenerAggregator, downloadListenerAggregator);
  }

  private void fillDownloadRequestContent(final DEMotifRequest motifRequest, final DEAssetDownloadRequest downloadRequest) throws JSONException{
    motifRequest.addHeaderField("asset", downloadRequest.getAssetName());
    // The current version is sent on every request; the three-argument request constructor
    // defaults it to zero.
    motifRequest.addHeaderField("assetver", downloadRequest.getCurrentVersion().asString());

    // The required version is optional and is added only when one was given.
    if(downloadRequest.getRequiredVersion() != null) {
      motifRequest.addHeaderField("asserverreq", downloadRequest.getRequiredVersion().asString());
    }

  }

}
