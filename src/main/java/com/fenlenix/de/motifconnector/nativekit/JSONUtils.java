package com.fenlenix.de.motifconnector.nativekit;

import org.json.JSONObject;

/**
 * Optional reads that give null, not "", for a missing key, a JSON null or a null object.
 */
public final class JSONUtils {

  private JSONUtils() {
  }

  public static String getOptString(JSONObject json, String key) {
    if (json == null || json.isNull(key)) {
      return null;
    }
    return json.optString(key);
  }

  public static JSONObject getOptJSONObject(JSONObject json, String key) {
    return json == null ? null : json.optJSONObject(key);
  }
}
