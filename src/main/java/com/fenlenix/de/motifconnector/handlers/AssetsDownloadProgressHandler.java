/*
 * Receives an asset download's progress: a file count at beginDownload, finished counts at
 * publishProgress, and the end as downloadSuccess or downloadFail.
 */
package com.fenlenix.de.motifconnector.handlers;

public interface AssetsDownloadProgressHandler {

  public void downloadFail();

  public void downloadSuccess();

  public void beginDownload(int numOfFiles);

  public void publishProgress(DownloadProgressInfo progressInfo);

  /**
   * Files in all and files done, such as 10 and 4 when four of ten are down.
   */
  public class DownloadProgressInfo {

    private final int numOfFile;
    private final int alreadyDownloaded;

    public DownloadProgressInfo(int numOfFile, int alreadyDownloaded) {
      this.numOfFile = numOfFile;
      this.alreadyDownloaded = alreadyDownloaded;
    }

    public int getNumOfFile() {
      return numOfFile;
    }

    public int getAlreadyDownloaded() {
      return alreadyDownloaded;
    }
  }
}
