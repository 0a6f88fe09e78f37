package com.sylatix.mchipengine.assessment.rules.common;

import com.sylatix.mchipengine.assessment.rules.AssessmentRule;
import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.transaction.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.RichTransactionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a rule verifying the requirements for a Transit transaction.
 */
public final class TransitRule
  extends AssessmentRule {

  /**
   * Returns the reason for a Transit transaction to be accepted or not.
   *
   * @param pass If true, returns an empty list. Otherwise returns a list of reasons.
   * @return List of {@link Reason}s.
   */
  private static List<Reason> transitReasons(
    final boolean pass) {

    final List<Reason> reasons = new ArrayList<>();

    if (!pass) {
      reasons.add(Reason.UNSUPPORTED_TRANSIT);
    }

    return reasons;
  }

  /**
   * Returns Reasons related to Transit transaction rules.
   *
   * @param tc TransactionContext to take into account.
   * @return List of Reasons related to Transit support.
   * @throws MChipEngineException if the transaction information cannot be retrieved.
   */
  @Override
  public final List<Reason> evaluate(
    final TransactionContext tc)
    throws MChipEngineException {

    boolean pass = true;

    // Only contactless transit transactions depend on the transit feature flag. The transaction
    // information is read only for contactless, and every other case passes.
    if (tc.getCredentialsScope() == CredentialsScope.CONTACTLESS
      && tc.callbackBridge.getTransactionInformation().getRichTransactionType() == RichTransactionType.TRANSIT) {
      // contactless Transit transaction

      pass = tc.cryptoSession.features.transitSupported;
    }

    // An empty list when passing, otherwise only UNSUPPORTED_TRANSIT.
    return transitReasons(pass);
  }

}
