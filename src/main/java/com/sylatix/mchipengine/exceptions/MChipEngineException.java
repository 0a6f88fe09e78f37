/*
 * Base checked exception for the engine, carrying either an engine error code or an abort reason;
 * each constructor sets only one of them. getAbortReason turns an error code into one of three
 * abort reasons when no reason was given directly. Both throwIf methods do nothing here, and
 * subclasses override one of them to rethrow as a wallet-facing exception, so callers can invoke
 * both on any caught instance and only a matching subclass throws.
 */
package com.sylatix.mchipengine.exceptions;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletexceptions.InvalidProfileException;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;

public class MChipEngineException extends Exception {
  /**
   * Set only by the error-code constructors. It stays null when an abort reason was given, so
   * getErrorCode can return null.
   */
  protected EngineErrorCode errorCode;
  /**
   * Set only by the abort-reason constructors. It stays null otherwise, which sends getAbortReason
   * into the error-code switch.
   */
  protected AbortReason abortReason;

  public MChipEngineException(EngineErrorCode errorCode) {
    // The message defaults to the error code's toString, so a null code throws
    // NullPointerException here.
    super(errorCode.toString());
    this.errorCode = errorCode;
  }

  public MChipEngineException(EngineErrorCode errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public MChipEngineException(AbortReason abortReason) {
    super(abortReason.toString());
    this.abortReason = abortReason;
  }

  public MChipEngineException(AbortReason abortReason, String message) {
    super(message);
    this.abortReason = abortReason;
  }

  /**
   * No-op hook here; DeclinedTransactionException overrides it to throw.
   */
  public void throwIfDeclined() throws TransactionDeclinedException {
  }

  public final EngineErrorCode getErrorCode() {
    return this.errorCode;
  }

  /**
   * No-op hook here; the initialization and profile-validation subclasses override it to throw
   * InvalidProfileException.
   */
  public void throwIfInvalidProfile() throws InvalidProfileException {
  }

  public final AbortReason getAbortReason() {
    if (this.abortReason != null) {
      return this.abortReason;
    }

    // Reached only when no abort reason was set, so errorCode must be non-null or the switch
    // throws NullPointerException. Profile, card-data and busy-manager codes map to CARD_ERROR,
    // and so does any unlisted code through default.
    switch (this.errorCode) {
      case ERROR_MISSING_DRSP_PROFILE_DATA:
      case ERROR_PROFILE_DOES_NOT_SUPPORT_DSRP_TRANSACTIONS:
      case DSRP_NOT_POSSIBLE_BECAUSE_TRANSACTION_MANAGER_IS_BUSY:
      case ERROR_MISSING_PROFILE_CAPABILITIES:
      case ERROR_MISSING_PRIMARY_AID_DATA_IN_PROFILE:
      case ERROR_MISSING_GPO_RESPONSE_IN_PROFILE:
      case ERROR_MISSING_PAYMENT_ACCOUNT_REFERENCE:
      case ERROR_BADLY_FORMED_TRACK_CONSTRUCTION_DATA:
      case ERROR_MISSING_CURRENCY_CODE_IN_PROFILE:
      case ERROR_MISSING_ISSUER_APPLICATION_DATA:
      case ERROR_MISSING_PPSE_FCI:
      case ERROR_MISSING_ICC_PRIVATE_KEY:
      case ERROR_MISSING_CARD_COUNTRY_CODE:
      case ERROR_MISSING_CARD_COUNTRY_CODE_PAN:
      case ERROR_MISSING_DECLINE_CONDITIONS:
      case ERROR_MISSING_ALTERNATE_AID_DATA_IN_PROFILE:
      case ERROR_MISSING_AID_IN_PROFILE:
      case ERROR_MISSING_PAN_SEQUENCE_NUMBER:
      case ERROR_MISSING_AIP:
      case ERROR_MISSING_CDOL1_RELATED_LENGTH:
      case ERROR_MISSING_TRACK2_EQUIVALENT_DATA:
      case ERROR_MISSING_EXPIRATION_DATE:
      case ERROR_MISSING_PAN:
      case ERROR_MISSING_PIN_IV_CVC3_TRACK2:
      case ERROR_MISSING_PAYMENT_FCI_IN_PROFILE:
      case ERROR_MISSING_TRACK_CONSTRUCTION_DATA:
      case ERROR_MISSING_CVR_MASK_IN_PROFILE:
      case ERROR_ISSUER_APPLICATION_DATA_TOO_SHORT:
      case ERROR_PROFILE_HAS_INVALID_FCI_DATA:
      case ERROR_PROFILE_HAS_INVALID_GPO_DATA:
      case ERROR_EMPTY_CARD_PROFILE_PROVIDED:
      case ERROR_MISSING_CDOL1_DATA:
      case ERROR_MISSING_UDOL_DATA:
      case ERROR_MISSING_RECORD_DATA:
      case CONTACTLESS_TRANSACTION_NOT_POSSIBLE_BECAUSE_TRANSACTION_MANAGER_IS_BUSY:
      case ERROR_PROFILE_DOES_NOT_SUPPORT_CONTACTLESS_TRANSACTIONS:
      case ERROR_MISSING_CONTACTLESS_PROFILE_DATA:
      case COMMAND_INCOMPATIBLE:
      case ERROR_NULL_DATA_SUPPLIED:
      case ERROR_NULL_COMMON_DATA_SUPPLIED:
      case ERROR_NULL_ALTERNATE_AID_SUPPLIED:
      case NO_VALID_CREDENTIALS:
        return AbortReason.CARD_ERROR;
      case TERMINAL_REQUESTED_DECLINE:
      case TRANSIT_IS_NOT_SUPPORTED:
      case RECORD_NOT_FOUND:
      case INVALID_RECORD_NO:
      case MISSING_TRANSACTION_DATA_MANAGER:
      case MISSING_TRANSACTION_OUTPUT_DATA:
      case TRANSACTION_NOT_ALLOWED_ON_OFFLINE_TERMINAL:
      case MISSING_TERMINAL_DATA_ELEMENT:
      case ERROR_OUTPUT_DATA_IS_WRONG_LENGTH:
      case ERROR_INPUT_TAG_IS_WRONG_LENGTH:
      case CONDITIONS_OF_USE_NOT_SATISFIED:
      case FILE_NOT_FOUND:
      case INVALID_APDU_CASE:
      case INVALID_LE_BYTE:
      case INVALID_LC_BYTE:
      case WRONG_P1P2_PARAMETERS:
      case CLASS_NOT_SUPPORTED:
      case INSTRUCTION_CODE_NOT_SUPPORTED:
      case ERROR_INVALID_APDU_CASE:
      case WRONG_COMMAND_LENGTH:
      case TERMINAL_INACTIVITY_TIMEOUT:
      case ATTEMPT_TO_SET_INVALID_CRYPTOGRAM_TYPE_IN_CVR:
      case ERROR_NULL_PROFILE_SUPPLIED:
        // Command, APDU and terminal-side codes map here; for example, FILE_NOT_FOUND or
        // WRONG_COMMAND_LENGTH yields TERMINAL_ERROR.
        return AbortReason.TERMINAL_ERROR;
      case TRANSACTION_STOPPED_BY_WALLET:
        return AbortReason.WALLET_CANCEL_REQUEST;
      default:
        return AbortReason.CARD_ERROR;
    }
  }
}
