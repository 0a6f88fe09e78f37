package com.sylatix.mchipengine.assessment.rules.common;

import com.sylatix.mchipengine.assessment.rules.AssessmentRule;
import com.sylatix.mchipengine.cdcvm.CdCvmSession;
import com.sylatix.mchipengine.data.errors.DataElementException;
import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.profile.ProfileConfig;
import com.sylatix.mchipengine.transaction.context.TransactionContext;
import com.sylatix.mchipengine.transaction.limits.LimitValues;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CdCvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExpectedUserActionOnPoi;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.RichTransactionType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the check corresponding to a default rule for assessing the CVM Model.
 */
public final class CvmModelRule
  extends AssessmentRule {

  /**
   * Derives the Cardholder Verification Method (CVM) reasons according to a general CDCVM algorithm.
   *
   * @param tc TransactionContext to take into account.
   * @return List of CVM-related Reasons that shall be sent to the assessor. It can be an empty list of no
   * reasons for the advice.
   * @throws MChipEngineException if the transaction data cannot be read
   */
  private static List<Reason> deriveCdcvmReasons(
    final TransactionContext tc)
    throws MChipEngineException {

    final List<Reason> reasons = new ArrayList<>();
    Reason reason = null;

    // The active flag is refreshed in evaluate before this runs. When it is false, only
    // MISSING_CDCVM is reported and the limits are not checked.
    if (!tc.riskManager.active) {
      reason = Reason.MISSING_CDCVM;
    } else {
      final CdCvmSession cdcvm = tc.riskManager;
      final TransactionRange range = tc.getTransactionRange();
      final LimitValues limits = cdcvm.limits;

      // earliest authentication time that is still considered valid
      final long validityStart;
      // Oldest authentication time still valid, in milliseconds. With now 1,000,000 and a period
      // of 300,000, it is 700,000, so an authentication at 650,000 is too old.
      switch (range) {
        case LOW_VALUE:
          validityStart = System.currentTimeMillis() - limits.lowValueValidityPeriod;
          break;
        default:
          validityStart = System.currentTimeMillis() - limits.highValueValidityPeriod;
          break;
      }

      // The counter is static, so it is shared across contexts. evaluate resets it to 0 whenever a
      // newer authentication time is seen.
      final int count = CdCvmSession.counter.count;

      final int maxTransactions;
      switch (range) {
        case LOW_VALUE:
          maxTransactions = limits.lowValueMaxTransactions;
          break;
        default:
          maxTransactions = limits.highValueMaxTransactions;
          break;
      }

      // The comparison is strict: with a maximum of 3, counts 0 to 2 pass and 3 fails.
      final boolean isBelowReaderLimit = count < maxTransactions;

      // the authentication time is only checked outside the low value range
      final boolean requirementSatisfied;
      if (range == TransactionRange.LOW_VALUE) {
        requirementSatisfied = isBelowReaderLimit;
      } else {
        // A negative last authentication time always fails, even when validityStart is itself
        // negative because the period exceeds the current time.
        requirementSatisfied = isBelowReaderLimit
          && CdCvmSession.lastSequence >= validityStart
          && CdCvmSession.lastSequence >= 0L;
      }

      if (!requirementSatisfied) {
        reason = Reason.INSUFFICIENT_CDCVM;
      }
    }

    // At most one reason is returned: either MISSING_CDCVM or INSUFFICIENT_CDCVM.
    if (reason != null) {
      reasons.add(reason);
    }

    return reasons;
  }

  /**
   * Derives the Cardholder Verification Method (CVM) reasons according to the "flexible CDCVM" algorithm.
   *
   * @param tc TransactionContext to take into account.
   * @return List of CVM-related Reasons that shall be sent to the assessor. It can be an empty list of no
   * reasons for the advice.
   * @throws MChipEngineException if the transaction data cannot be read
   */
  private static List<Reason> deriveFlexibleCdcvmReasons(
    final TransactionContext tc)
    throws MChipEngineException {

    final List<Reason> reasons = new ArrayList<>();
    RichTransactionType richTxType;

    // A rich type that cannot be read counts as UNKNOWN, so the full CDCVM checks still apply;
    // other exceptions propagate.
    try {
      richTxType = tc.callbackBridge.createAssessor().getTransactionType();
    } catch (DataElementException ee) {
      richTxType = RichTransactionType.UNKNOWN;
    }

    // Low-value and transit transactions carry no CVM requirement under the flexible model.
    if (tc.getTransactionRange() == TransactionRange.LOW_VALUE
      || richTxType == RichTransactionType.TRANSIT) {
      return reasons;
    }

    return deriveCdcvmReasons(tc);
  }

  /**
   * Returns Reasons related to CVM checks.
   *
   * @param tc TransactionContext to take into account.
   * @return List of Reasons related to the Cardholder Verification Method requirements for the cryptogram
   * generation.
   * @throws MChipEngineException if the transaction data cannot be read
   */
  @Override
  public final List<Reason> evaluate(
    final TransactionContext tc)
    throws MChipEngineException {

    final List<Reason> reasons = new ArrayList<>();
    final CdCvmSession cdcvm = tc.riskManager;
    final ProfileConfig host = tc.cryptoSession;

    // Refreshed on every evaluation, before any derivation reads it; UmdRule later reads the same
    // flag.
    cdcvm.active = cdcvm.cdCvmManager.isAuthenticated();

    final long newRequest = cdcvm.cdCvmManager.getTimeOfLastAuthentication();
    // A newer authentication must be non-negative and strictly later than the stored one. With
    // 5000 stored, 5000 again keeps the counter, while 5001 resets it.
    final boolean newRequestIsValid = (newRequest >= 0) && (newRequest > CdCvmSession.lastSequence);

    // Only a newer authentication is stored, so a negative or older time never lowers the stored
    // one.
    if (newRequestIsValid) {
      CdCvmSession.lastSequence = newRequest;
      CdCvmSession.counter.count = 0;
    }

    final CdCvmModel policy;
    if (tc.getCredentialsScope() == CredentialsScope.CONTACTLESS) {
      policy = host.contactless.getCdCvmModel();
    } else {
      policy = host.contact.getCdCvmModel();
    }

    // Any other CDCVM model adds no CVM reason.
    switch (policy) {
      case FLEXIBLE_CDCVM:
        reasons.addAll(deriveFlexibleCdcvmReasons(tc));
        break;
      case CDCVM_ALWAYS:
        reasons.addAll(deriveCdcvmReasons(tc));
        break;
      case CARD_LIKE:
        final List<Reason> extraReasons = new ArrayList<>();
        // no CDCVM requirement, but check if PoI authenticated or needs to
        if ((tc.getTransactionRange() == TransactionRange.HIGH_VALUE)
          && (tc.callbackBridge.getExpectedUserAction() == ExpectedUserActionOnPoi.NONE)) {
          extraReasons.add(Reason.INSUFFICIENT_POI_AUTHENTICATION);
        }

        reasons.addAll(extraReasons);
        break;
      default:
        break;
    }

    return reasons;
  }

}
