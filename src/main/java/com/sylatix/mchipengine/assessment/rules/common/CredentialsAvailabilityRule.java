package com.sylatix.mchipengine.assessment.rules.common;

import com.sylatix.mchipengine.assessment.rules.AssessmentRule;
import com.sylatix.mchipengine.transaction.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code AssessmentRule} providing a reason when the credentials manager has no valid credential
 * for the current credentials scope.
 */
public final class CredentialsAvailabilityRule
  extends AssessmentRule {

  /**
   * Returns Reasons related to credentials availability for the cryptogram generation.
   *
   * @param tc TransactionContext to take into account.
   * @return List of Reasons related to credentials availability.
   */
  @Override
  public final List<Reason> evaluate(
    final TransactionContext tc) {

    final List<Reason> reasons = new ArrayList<>();
    final TransactionCredentialsManager credMan = tc.credentialsManager;

    // Availability is checked for the current scope only; at most one reason is added.
    if (!credMan.hasValidCredentialsFor(tc.getCredentialsScope())) {
      reasons.add(Reason.CREDENTIALS_NOT_AVAILABLE);
    }

    return reasons;
  }

}
