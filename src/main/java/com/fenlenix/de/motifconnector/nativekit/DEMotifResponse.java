package com.fenlenix.de.motifconnector.nativekit;

import com.fenlenix.de.motifconnector.DEServerResultSuccess;

import org.json.JSONObject;

/**
 * A response envelope: {"res":{"sid":"...","header":{...}}} on success, or
 * {"res":{"sid":"...","error":{"code":"E:V_...","message":"..."}}} for a server (motif) error.
 * The sid is optional in both.
 */
public class DEMotifResponse {

  private final JSONObject body;
  private final JSONObject res;

  private DEMotifResponse(JSONObject body) {
    this.body = body;
    this.res = body == null ? null : body.optJSONObject("res");
  }

  public static DEMotifResponse fromMotifResult(DEServerResultSuccess serverResult) {
    return new DEMotifResponse(serverResult.getBody());
  }

  /**
   * The response's header; an empty object when the response has none.
   */
  public JSONObject getHeader() {
    JSONObject header = res == null ? null : res.optJSONObject("header");
    return header != null ? header : new JSONObject();
  }

  public String getSid() {
    return JSONUtils.getOptString(res, "sid");
  }

  /**
   * True for an error envelope, and for a body with no res envelope at all.
   */
  public boolean isMotifError() {
    return isMalformed() || res.has("error");
  }

  public boolean isMalformed() {
    return res == null;
  }

  public String getErrorCode() {
    return JSONUtils.getOptString(JSONUtils.getOptJSONObject(res, "error"), "code");
  }

  public String getErrorMessage() {
    return JSONUtils.getOptString(JSONUtils.getOptJSONObject(res, "error"), "message");
  }

  @Override
  public String toString() {
    return String.valueOf(body);
  }
}
