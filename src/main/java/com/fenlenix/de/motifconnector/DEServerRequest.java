package com.fenlenix.de.motifconnector;

import com.fenlenix.de.motifconnector.config.DERequestConfig;

import org.json.JSONObject;

/**
 * A body to POST, with its own retry settings; a null config means the server config's.
 */
public class DEServerRequest {

  private final JSONObject body;
  private final DERequestConfig requestConfig;

  public DEServerRequest(JSONObject body, DERequestConfig requestConfig) {
    this.body = body;
    this.requestConfig = requestConfig;
  }

  public JSONObject getBody() {
    return body;
  }

  public DERequestConfig getRequestConfig() {
    return requestConfig;
  }
}
