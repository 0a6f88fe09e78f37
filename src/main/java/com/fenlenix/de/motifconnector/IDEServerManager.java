/*
 * Turns a JSON body, with or without its own retry settings, into a request, then sends it with
 * Request or asks for assets with downloadAssetsTo; outcomes return through the delegate, and a
 * download also reports to its completion listener.
 */
package com.fenlenix.de.motifconnector;

import com.fenlenix.de.motifconnector.config.DERequestConfig;
import com.fenlenix.de.motifconnector.handlers.AssetsDownloadProgressHandler;

import org.json.JSONObject;

/**
 * Transport to the server: results come back through the delegate, off the caller's thread.
 */
public interface IDEServerManager {

  public DEServerRequest buildServerRequest(JSONObject body);

  public DEServerRequest buildServerRequest(JSONObject body, DERequestConfig requestConfig);

  public void Request(DEServerRequest request, DEServerDelegate delegate);

  public void downloadAssetsTo(DEServerRequest request, String deployPath, DEServerDelegate delegate,
      DownloadCompletedListener completedListener, AssetsDownloadProgressHandler progressHandler);

  public interface DownloadCompletedListener {

    public void onCompletion(StreamedAssetDownloadResult result);

  }
}
