/*
 * Immutable connector settings made only through DEServerConfigBuilder: the builder fixes the URL
 * when it is constructed, takes the other settings through chained setters, and build copies them
 * into a new config. DEHttpServerManager reads the URL, the timeout and the retry count from it.
 */
package com.fenlenix.de.motifconnector.config;

/**
 * Connector settings. The server URL given to the builder can be replaced through the system
 * property de.motif.server.url (for example to reach a server on this machine).
 */
public class DEServerConfig {

  public static final String SERVER_URL_PROPERTY = "de.motif.server.url";

  private final String serverUrl;
  private final boolean enableE2EEncryption;
  /**
   * Retries after the first attempt for requests without their own DERequestConfig: 0 means a
   * single attempt, 2 means up to three, each retry waiting a fixed delay.
   */
  private final int retryCount;
  /**
   * In milliseconds, used as both the connect and the read timeout of each attempt; the builder's
   * default of 30000 is 30 seconds.
   */
  private final int httpTimeout;
  private final boolean disableSslCertificate;

  private DEServerConfig(DEServerConfigBuilder builder) {
    this.serverUrl = builder.serverUrl;
    this.enableE2EEncryption = builder.enableE2EEncryption;
    this.retryCount = builder.retryCount;
    this.httpTimeout = builder.httpTimeout;
    this.disableSslCertificate = builder.disableSslCertificate;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public int getRetryCount() {
    return retryCount;
  }

  public int getHttpTimeout() {
    return httpTimeout;
  }

  @Override
  public String toString() {
    return "DEServerConfig{" +
        "serverUrl='" + serverUrl + '\'' +
        ", enableE2EEncryption=" + enableE2EEncryption +
        ", retryCount=" + retryCount +
        ", httpTimeout=" + httpTimeout +
        ", disableSslCertificate=" + disableSslCertificate +
        '}';
  }

  public static class DEServerConfigBuilder {

    private final String serverUrl;
    private boolean enableE2EEncryption;
    private int retryCount = 0;
    private int httpTimeout = 30000;
    private boolean disableSslCertificate;

    public DEServerConfigBuilder(String serverUrl) {
      // The property is read here, when the builder is made, not at build; when it is set it wins
      // over the argument.
      this.serverUrl = System.getProperty(SERVER_URL_PROPERTY, serverUrl);
    }

    public DEServerConfigBuilder setEnableE2EEncryption(boolean enableE2EEncryption) {
      this.enableE2EEncryption = enableE2EEncryption;
      return this;
    }

    public DEServerConfigBuilder setRetryCount(int retryCount) {
      this.retryCount = retryCount;
      return this;
    }

    public DEServerConfigBuilder setHttpTimeout(int httpTimeout) {
      this.httpTimeout = httpTimeout;
      return this;
    }

    public DEServerConfigBuilder setDisableSslCertificate(boolean disableSslCertificate) {
      this.disableSslCertificate = disableSslCertificate;
      return this;
    }

    public DEServerConfig build() {
      return new DEServerConfig(this);
    }
  }
}
