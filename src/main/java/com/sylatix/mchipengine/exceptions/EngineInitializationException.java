/*
 * Signals that engine setup failed and turns into a wallet-level invalid-profile exception when
 * throwIfInvalidProfile is called.
 */
package com.sylatix.mchipengine.exceptions;

import com.sylatix.mchipengine.walletinterface.walletexceptions.InvalidProfileException;

public final class EngineInitializationException extends MChipEngineException {
  public EngineInitializationException(EngineErrorCode errorCode) {
    super(errorCode);
  }

  /**
   * Uses a fixed message, so neither the error code nor this exception's message reaches
   * InvalidProfileException.
   */
  @Override
  public final void throwIfInvalidProfile() throws InvalidProfileException {
    throw new InvalidProfileException("Error during initialization of Mchip Engine");
  }
}
