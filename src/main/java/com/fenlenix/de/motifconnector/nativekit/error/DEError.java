/*
 * Error value handed to request callbacks, built from either a server response or a transport
 * failure; only the response path fills the server's own error code.
 */
package com.fenlenix.de.motifconnector.nativekit.error;

import com.fenlenix.de.motifconnector.DEServerResultFailure;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;

public class DEError implements IDEError {

  private final DEErrorCode errorCode;
  private final String errorMessage;
  private final String motifInternalError;

  public DEError(DEErrorCode errorCode, String errorMessage) {
    this(errorCode, errorMessage, null);
  }

  private DEError(DEErrorCode errorCode, String errorMessage, String motifInternalError) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
    this.motifInternalError = motifInternalError;
  }

  /**
   * A response whose envelope could not be read gives ResponseParseError; otherwise the server's
   * error code and message become a MotifError.
   */
  public static IDEError buildErrorWithMotifResponse(DEMotifResponse response) {
    if (response.isMalformed()) {
      // Checked first because a body without res has no error object to read, so it gets its own
      // code instead of a MotifError with null fields.
      return new DEError(DEErrorCode.ResponseParseError, "Response has no res envelope: " + response);
    }
    // The response is not checked for an error object: given {"res":{}}, the message and the
    // internal error both come out null.
    return new DEError(DEErrorCode.MotifError, response.getErrorMessage(), response.getErrorCode());
  }

  public static IDEError buildErrorWithError(DEServerResultFailure failure) {
    // Both CONNECTION and HTTP_STATUS become NetworkError; a status survives only in the message,
    // such as "HTTP status 503".
    DEErrorCode code = failure.getKind() == DEServerResultFailure.Kind.RESPONSE_PARSE
        ? DEErrorCode.ResponseParseError : DEErrorCode.NetworkError;
    return new DEError(code, failure.getMessage());
  }

  @Override
  public DEErrorCode getErrorCode() {
    return errorCode;
  }

  @Override
  public String getErrorMessage() {
    return errorMessage;
  }

  @Override
  public String getMotifInternalError() {
    return motifInternalError;
  }

  @Override
  public String toString() {
    return "DEError{" +
        "errorCode=" + errorCode +
        ", errorMessage='" + errorMessage + '\'' +
        ", motifInternalError='" + motifInternalError + '\'' +
        '}';
  }
}
