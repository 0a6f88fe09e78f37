package com.fenlenix.de.motifconnector;

/**
 * Why a request to the server failed: no answer (CONNECTION), a non-2xx status (HTTP_STATUS, with
 * that status) or a body that is not JSON (RESPONSE_PARSE).
 */
public class DEServerResultFailure {

  public enum Kind {
    CONNECTION,
    HTTP_STATUS,
    RESPONSE_PARSE
  }

  private final Kind kind;
  private final int httpStatus;
  private final String message;

  public DEServerResultFailure(Kind kind, int httpStatus, String message) {
    this.kind = kind;
    this.httpStatus = httpStatus;
    this.message = message;
  }

  public Kind getKind() {
    return kind;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return "DEServerResultFailure{" + kind + ", httpStatus=" + httpStatus + ", message='" + message + "'}";
  }
}
