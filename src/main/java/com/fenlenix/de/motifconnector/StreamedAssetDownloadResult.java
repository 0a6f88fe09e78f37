/*
 * Outcome of a streamed asset download: whether it succeeded and which asset version arrived;
 * DEHttpServerManager reports a failure with a null version.
 */
package com.fenlenix.de.motifconnector;

import com.fenlenix.de.utility.Version;

public class StreamedAssetDownloadResult {

  private final boolean success;
  private final Version downloadedAssetVersion;

  public StreamedAssetDownloadResult(boolean success, Version downloadedAssetVersion) {
    this.success = success;
    this.downloadedAssetVersion = downloadedAssetVersion;
  }

  public boolean isSuccess() {
    return success;
  }

  public Version getDownloadedAssetVersion() {
    return downloadedAssetVersion;
  }
}
