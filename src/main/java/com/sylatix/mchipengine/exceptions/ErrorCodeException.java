/*
 * Plain engine exception built from an error code with or without a custom message, overriding
 * neither throwIf hook.
 */
package com.sylatix.mchipengine.exceptions;

public final class ErrorCodeException extends MChipEngineException {
  public ErrorCodeException(EngineErrorCode errorCode) {
    super(errorCode);
  }

  public ErrorCodeException(EngineErrorCode errorCode, String message) {
    super(errorCode, message);
  }
}
