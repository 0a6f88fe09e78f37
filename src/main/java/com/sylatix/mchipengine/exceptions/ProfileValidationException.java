/*
 * Reports a card profile that failed validation and rethrows it as a wallet-level
 * InvalidProfileException on request.
 */
package com.sylatix.mchipengine.exceptions;

import com.sylatix.mchipengine.walletinterface.walletexceptions.InvalidProfileException;

public final class ProfileValidationException extends MChipEngineException {
  public ProfileValidationException(EngineErrorCode errorCode) {
    super(errorCode);
  }

  public ProfileValidationException(EngineErrorCode errorCode, String message) {
    super(errorCode, message);
  }

  /**
   * The new exception carries this one's message: the supplied text, or the error code's toString
   * when none was given.
   */
  @Override
  public final void throwIfInvalidProfile() throws InvalidProfileException {
    throw new InvalidProfileException(this.getMessage());
  }
}
