package com.fenlenix.de.motifconnector.nativekit;

/**
 * The session id of one motif client: set by the app, or taken from any response that carries one.
 */
public class DENetworkSession {

  private volatile String sid;

  public boolean isSessionAvailable() {
    return sid != null && !sid.isEmpty();
  }

  public String getSid() {
    return sid;
  }

  /**
   * A null sid clears the session.
   */
  public void setSid(String sid) {
    this.sid = sid;
  }

  public void updateWithResponse(DEMotifResponse response, DEMotifRequest request) {
    String responseSid = response.getSid();
    if (responseSid != null && !responseSid.isEmpty()) {
      this.sid = responseSid;
    }
  }
}
