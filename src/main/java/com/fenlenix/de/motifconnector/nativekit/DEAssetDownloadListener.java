/*
 * Callback contract for one asset download: the start with its file count, progress snapshots,
 * then either success with a result or a failure that carries no details.
 */
package com.fenlenix.de.motifconnector.nativekit;

import com.fenlenix.de.motifconnector.nativekit.assets.DEAssetDownloadProgressInfo;
import com.fenlenix.de.motifconnector.nativekit.assets.DEAssetDownloadResult;

public interface DEAssetDownloadListener {

  public void onDownloadStart(int fileCount);

  public void onPublishProgress(DEAssetDownloadProgressInfo progressInfo);

  public void onDownloadSuccess(DEAssetDownloadResult result);

  public void onDownloadFail();

}
