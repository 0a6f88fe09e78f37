/*
 * Builds the request JSON in place: the constructor fills req, the header and session methods add
 * to it, and getRequestObject wraps it under "req" each time it is called. The secure flag and the
 * retry policy travel alongside and are not part of the JSON.
 */
package com.fenlenix.de.motifconnector.nativekit;

import com.fenlenix.de.motifconnector.nativekit.retry.RetryPolicy;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request envelope: {"req":{"dom","app","srv","op","header":{...},"sid"}}. toString gives that
 * JSON, which is also how a stored pending request is read back.
 */
public class DEMotifRequest {

  private final JSONObject req = new JSONObject();
  /**
   * The same object that sits under "header" in req, so fields added later show in every later
   * getRequestObject; in the six-argument constructor it is the caller's own object.
   */
  private final JSONObject header;
  private final boolean secure;
  private RetryPolicy retryPolicy;

  public DEMotifRequest(String dom, String app, String srv, String op, boolean secure) {
    this(dom, app, srv, op, secure, new JSONObject());
  }

  public DEMotifRequest(String dom, String app, String srv, String op, boolean secure, JSONObject header) {
    this.secure = secure;
    this.header = header;
    try {
      req.put("dom", dom);
      req.put("app", app);
      req.put("srv", srv);
      req.put("op", op);
      req.put("header", header);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public void addHeaderField(String name, Object value) throws JSONException {
    header.put(name, value);
  }

  /**
   * Copies every field of the given object into the header; a null object adds nothing.
   */
  public void mergeHeaderWith(JSONObject fields) throws JSONException {
    if (fields == null) {
      return;
    }
    Iterator<String> keys = fields.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      // An existing key is replaced, so merging {"lang":"de"} into a header holding "lang":"en"
      // leaves "de".
      header.put(key, fields.get(key));
    }
  }

  public void addSessionId(String sid) {
    try {
      // A null sid removes any earlier one, as put with null does in org.json.
      req.put("sid", sid);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public JSONObject getRequestObject() {
    JSONObject root = new JSONObject();
    try {
      root.put("req", req);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return root;
  }

  public boolean isSecure() {
    return secure;
  }

  public RetryPolicy getRetryPolicy() {
    return retryPolicy;
  }

  public void setRetryPolicy(RetryPolicy retryPolicy) {
    this.retryPolicy = retryPolicy;
  }

  @Override
  public String toString() {
    return getRequestObject().toString();
  }
}
