package com.fenlenix.de.motifconnector.impl;

import android.os.Handler;
import android.os.Looper;

import com.fenlenix.de.motifconnector.DEServerDelegate;
import com.fenlenix.de.motifconnector.DEServerRequest;
import com.fenlenix.de.motifconnector.DEServerResultFailure;
import com.fenlenix.de.motifconnector.DEServerResultSuccess;
import com.fenlenix.de.motifconnector.IDEServerManager;
import com.fenlenix.de.motifconnector.StreamedAssetDownloadResult;
import com.fenlenix.de.motifconnector.config.DERequestConfig;
import com.fenlenix.de.motifconnector.config.DEServerConfig;
import com.fenlenix.de.motifconnector.handlers.AssetsDownloadProgressHandler;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * IDEServerManager over HTTP: each request is a JSON POST to the configured URL, sent on its own
 * worker thread, with the configured timeout; the result comes back on the main thread, as an Android
 * HTTP client delivers it. A failed attempt (no answer or a non-2xx status) is retried as the
 * request's DERequestConfig says, else as the server config says with a fixed delay;
 * the delegate hears of each retry before it waits and then of the one final result.
 */
public class DEHttpServerManager implements IDEServerManager {

  private static final Logger LOGGER = DELoggerFactory.getLogger(DEHttpServerManager.class);

  static final int DEFAULT_RETRY_DELAY = 1000;

  private final DEServerConfig config;

  public DEHttpServerManager(DEServerConfig config) {
    this.config = config;
  }

  @Override
  public DEServerRequest buildServerRequest(JSONObject body) {
    return new DEServerRequest(body, null);
  }

  @Override
  public DEServerRequest buildServerRequest(JSONObject body, DERequestConfig requestConfig) {
    return new DEServerRequest(body, requestConfig);
  }

  @Override
  public void Request(final DEServerRequest request, final DEServerDelegate delegate) {
    // Results reach the caller on the main thread (the screens touch their views in the listeners).
    final Handler caller = new Handler(Looper.getMainLooper());
    Thread worker = new Thread(new Runnable() {
      @Override
      public void run() {
        send(request, caller == null ? delegate : new DEServerDelegate() {
          @Override
          public void HandleSuccessResult(DEServerResultSuccess result, DEServerRequest original) {
            caller.post(() -> delegate.HandleSuccessResult(result, original));
          }

          @Override
          public void HandleErrorResult(DEServerResultFailure result, DEServerRequest original) {
            caller.post(() -> delegate.HandleErrorResult(result, original));
          }

          @Override
          public void onBeforeRetry(DEServerResultFailure result, DEServerRequest original, int numOfRetry, int millis) {
            caller.post(() -> delegate.onBeforeRetry(result, original, numOfRetry, millis));
          }
        });
      }
    }, "DEHttpServerManager");
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * Streamed asset download has no server counterpart here: it fails at once through the delegate
   * and the completion listener.
   */
  @Override
  public void downloadAssetsTo(DEServerRequest request, String deployPath, DEServerDelegate delegate,
      DownloadCompletedListener completedListener, AssetsDownloadProgressHandler progressHandler) {
    delegate.HandleErrorResult(new DEServerResultFailure(DEServerResultFailure.Kind.CONNECTION, 0,
        "Asset download is not offered by " + config.getServerUrl()), request);
    completedListener.onCompletion(new StreamedAssetDownloadResult(false, null));
  }

  private void send(DEServerRequest request, DEServerDelegate delegate) {
    DERequestConfig requestConfig = request.getRequestConfig();
    int retryCount = requestConfig != null ? requestConfig.getRetryCount() : config.getRetryCount();
    for (int retry = 1; ; retry++) {
      DEServerResultFailure failure;
      try {
        String answer = post(request.getBody().toString());
        JSONObject json;
        try {
          json = new JSONObject(answer);
        } catch (JSONException e) {
          delegate.HandleErrorResult(new DEServerResultFailure(DEServerResultFailure.Kind.RESPONSE_PARSE, 200, e.getMessage()), request);
          return;
        }
        delegate.HandleSuccessResult(new DEServerResultSuccess(json), request);
        return;
      } catch (HttpStatusException e) {
        failure = new DEServerResultFailure(DEServerResultFailure.Kind.HTTP_STATUS, e.status, e.getMessage());
      } catch (IOException e) {
        failure = new DEServerResultFailure(DEServerResultFailure.Kind.CONNECTION, 0, e.toString());
      }
      LOGGER.debug("request failed {}", failure);
      if (retry > retryCount) {
        delegate.HandleErrorResult(failure, request);
        return;
      }
      int delay = requestConfig != null ? requestConfig.getRetryTime(retry) : DEFAULT_RETRY_DELAY;
      delegate.onBeforeRetry(failure, request, retry, delay);
      try {
        Thread.sleep(delay);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        delegate.HandleErrorResult(failure, request);
        return;
      }
    }
  }

  /**
   * Returns the body of a 2xx answer; any other status is thrown as HttpStatusException.
   */
  private String post(String body) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(config.getServerUrl()).openConnection();
    try {
      connection.setConnectTimeout(config.getHttpTimeout());
      connection.setReadTimeout(config.getHttpTimeout());
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setRequestProperty("Accept", "application/json");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
      int status = connection.getResponseCode();
      if (status / 100 != 2) {
        throw new HttpStatusException(status);
      }
      try (InputStream in = connection.getInputStream()) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
          bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
      }
    } finally {
      connection.disconnect();
    }
  }

  private static class HttpStatusException extends IOException {

    final int status;

    HttpStatusException(int status) {
      super("HTTP status " + status);
      this.status = status;
    }
  }
}
