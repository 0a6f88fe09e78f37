/*
 * Describes which asset to download, where to deploy it, and which version is installed and which
 * is required.
 */
package com.fenlenix.de.motifconnector.nativekit.assets;

import com.fenlenix.de.utility.Version;

public class DEAssetDownloadRequest {

  private String assetName;
  private String deployPath;
  private Version currentVersion;
  private Version requiredVersion;

  public DEAssetDownloadRequest(String assetName, String deployPath, Version requiredVersion){
    this.assetName = assetName;
    this.deployPath = deployPath;
    this.requiredVersion = requiredVersion;
    currentVersion = Version.zero();
  }

  public DEAssetDownloadRequest(String assetName, String deployPath, Version currentVersion, Version requiredVersion){
    // Delegates first and then overwrites the zero default, so a null argument here leaves the
    // current version null.
    this(assetName, deployPath, requiredVersion);
    this.currentVersion = currentVersion;
  }

  /**
   * True only when a current version is set and above zero; the three-argument constructor sets
   * zero, so requests built with it never count as incremental.
   */
  public boolean isIncrementalUpdate(){
    return currentVersion != null && Version.zero().isLowerThan(currentVersion);
  }

  public String getAssetName() {
    return assetName;
  }

  public String getDeployPath() {
    return deployPath;
  }

  public Version getCurrentVersion() {
    return currentVersion;
  }

  public Version getRequiredVersion() {
    return requiredVersion;
  }
}
