/*
 * Carries the asset version reported by a finished download; toString renders it as
 * DEAssetDownloadResult{downloadedVersion=...}.
 */
package com.fenlenix.de.motifconnector.nativekit.assets;

import com.fenlenix.de.utility.Version;

public class DEAssetDownloadResult {

  private Version downloadedVersion;

  public DEAssetDownloadResult(Version downloadedVersion){
    this.downloadedVersion = downloadedVersion;
  }

  public Version getDownloadedVersion() {
    return downloadedVersion;
  }

  @Override
  public String toString(){
    return "DEAssetDownloadResult{" +
        "downloadedVersion=" + downloadedVersion +
        '}';
  }

}
