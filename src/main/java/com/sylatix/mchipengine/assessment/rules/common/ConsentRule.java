package com.sylatix.mchipengine.assessment.rules.common;

import com.sylatix.mchipengine.assessment.rules.AssessmentRule;
import com.sylatix.mchipengine.transaction.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a rule which returns MISSING_CONSENT when the user has not given consent.
 */
public final class ConsentRule
  extends AssessmentRule {

  /**
   * Returns the reasons derived from the consent status.
   *
   * @param tc TransactionContext to take into account.
   * @return List of {@link Reason}s related to the consent status.
   */
  @Override
  public final List<Reason> evaluate(
    final TransactionContext tc) {

    final List<Reason> reasons = new ArrayList<>();

    // Adds at most one reason; the list is empty, never null, when consent is given.
    if (!tc.consentManager.isConsentGiven()) {
      reasons.add(Reason.MISSING_CONSENT);
    }

    return reasons;
  }

}
