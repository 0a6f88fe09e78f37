package com.fenlenix.de.motifconnector.nativekit.error;

public interface IDEError {

  public enum DEErrorCode {
    NoSidError,
    InvalidSessionError,
    MotifError,
    InternalError,
    PropertyNotFound,
    GenericError,
    NetworkError,
    RequestParseError,
    ResponseParseError
  }

  public DEErrorCode getErrorCode();

  public String getErrorMessage();

  /**
   * The server's own error code (such as E:V_SESSIONID_NOTFOUND) of a MotifError; null otherwise.
   */
  public String getMotifInternalError();

}
