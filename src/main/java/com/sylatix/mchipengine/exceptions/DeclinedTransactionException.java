/*
 * Reports a declined transaction built from either an engine error code or an abort reason, each
 * optionally with a custom message.
 */
package com.sylatix.mchipengine.exceptions;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;

public final class DeclinedTransactionException extends MChipEngineException {
  public DeclinedTransactionException(EngineErrorCode errorCode) {
    super(errorCode);
  }

  public DeclinedTransactionException(EngineErrorCode errorCode, String message) {
    super(errorCode, message);
  }

  public DeclinedTransactionException(AbortReason abortReason) {
    super(abortReason);
  }

  public DeclinedTransactionException(AbortReason abortReason, String message) {
    super(abortReason, message);
  }

  /**
   * Unlike the base no-op, this always throws, converting to the wallet's
   * TransactionDeclinedException with this exception's message.
   */
  @Override
  public final void throwIfDeclined() throws TransactionDeclinedException {
    throw new TransactionDeclinedException(this.getMessage());
  }
}
