package com.fenlenix.de.motifconnector;

import org.json.JSONObject;

/**
 * A 2xx answer whose body parsed as a JSON object.
 */
public class DEServerResultSuccess {

  private final JSONObject body;

  public DEServerResultSuccess(JSONObject body) {
    this.body = body;
  }

  public JSONObject getBody() {
    return body;
  }
}
