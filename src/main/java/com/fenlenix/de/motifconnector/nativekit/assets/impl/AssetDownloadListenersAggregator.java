/*
 * Adapts the server manager's download callbacks to a single DEAssetDownloadListener. One instance
 * serves as server delegate, completion listener and progress handler. The start count passes
 * straight through, and progress is copied into DEAssetDownloadProgressInfo. Success is reported
 * only from onCompletion, with the downloaded version. Failure is reported from HandleErrorResult
 * and also from an unsuccessful completion. Retries and the plain downloadSuccess and downloadFail
 * notifications are ignored.
 */
package com.fenlenix.de.motifconnector.nativekit.assets.impl;

import com.fenlenix.de.motifconnector.DEServerDelegate;
import com.fenlenix.de.motifconnector.DEServerRequest;
import com.fenlenix.de.motifconnector.DEServerResultFailure;
import com.fenlenix.de.motifconnector.DEServerResultSuccess;
import com.fenlenix.de.motifconnector.IDEServerManager;
import com.fenlenix.de.motifconnector.StreamedAssetDownloadResult;
import com.fenlenix.de.motifconnector.handlers.AssetsDownloadProgressHandler;
import com.fenlenix.de.motifconnector.nativekit.DEAssetDownloadListener;
import com.fenlenix.de.motifconnector.nativekit.assets.DEAssetDownloadProgressInfo;
import com.fenlenix.de.motifconnector.nativekit.assets.DEAssetDownloadResult;

public class AssetDownloadListenersAggregator  implements DEServerDelegate, IDEServerManager.DownloadCompletedListener,
    AssetsDownloadProgressHandler {

  private final DEAssetDownloadListener downloadListener;

  public AssetDownloadListenersAggregator(DEAssetDownloadListener downloadListener) {
    this.downloadListener = downloadListener;
  }

  @Override
  public void HandleSuccessResult(DEServerResultSuccess serverResult, DEServerRequest originalRequest) {
    // do nothing, completion is reported through onCompletion
  }

  @Override
  public void HandleErrorResult(DEServerResultFailure serverResult, DEServerRequest originalRequest) {
    // Transport errors fail the download at once, and the listener gets no detail from the server
    // result.
    downloadListener.onDownloadFail();
  }

  @Override
  public void onBeforeRetry(DEServerResultFailure serverResult, DEServerRequest originalRequest, int numOfRetry, int millisBeforeNextTry) {
    // nothing to do in download, do nothing
  }

  @Override
  public void onCompletion(StreamedAssetDownloadResult result) {
    // The result's own success flag decides the outcome, apart from HandleSuccessResult, which
    // reports nothing.
    if(result.isSuccess()){
      // in this case the download is successfully completed
      downloadListener.onDownloadSuccess(new DEAssetDownloadResult(result.getDownloadedAssetVersion()));
    }else{
      downloadListener.onDownloadFail();
    }
  }

  @Override
  public void downloadFail() {
    // do nothing
  }

  @Override
  public void downloadSuccess() {
    // do nothing
  }

  @Override
  public void beginDownload(int numOfFiles) {
    downloadListener.onDownloadStart(numOfFiles);
  }

  @Override
  public void publishProgress(DownloadProgressInfo progressInfo) {
    // Rebuilt as the public progress type, so listeners see DEAssetDownloadProgressInfo rather
    // than the handler's nested DownloadProgressInfo.
    DEAssetDownloadProgressInfo deProgressInfo = new DEAssetDownloadProgressInfo(progressInfo.getNumOfFile(), progressInfo.getAlreadyDownloaded());
    downloadListener.onPublishProgress(deProgressInfo);
  }

}
