/*
 * Immutable snapshot of download progress: the total number of files and how many are already
 * downloaded, both fixed when it is built.
 */
package com.fenlenix.de.motifconnector.nativekit.assets;

public class DEAssetDownloadProgressInfo {

  private int numOfFile = 0;
  private int alreadyDownloaded = 0;

  public DEAssetDownloadProgressInfo(int totalFileToDownload, int fileAlreadyDownloaded){
    this.numOfFile = totalFileToDownload;
    this.alreadyDownloaded = fileAlreadyDownloaded;
  }

  public int getNumOfFile() {
    return numOfFile;
  }

  public int getAlreadyDownloaded() {
    return alreadyDownloaded;
  }



}
