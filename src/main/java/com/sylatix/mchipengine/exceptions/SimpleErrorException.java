/*
 * Engine exception built only from an error code, whose text becomes its message.
 */
package com.sylatix.mchipengine.exceptions;

public final class SimpleErrorException extends MChipEngineException {
  public SimpleErrorException(EngineErrorCode errorCode) {
    super(errorCode);
  }
}
