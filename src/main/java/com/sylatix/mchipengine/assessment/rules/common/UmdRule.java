package com.sylatix.mchipengine.assessment.rules.common;

import com.sylatix.mchipengine.assessment.rules.AssessmentRule;
import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.transaction.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.HostUmdConfig;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a rule verifying the UMD requirement for a transaction.
 */
public final class UmdRule
  extends AssessmentRule {

  /**
   * Returns Reasons related to the UMD credentials requirement for the cryptogram generation.
   *
   * @param tc TransactionContext to take into account.
   * @return List of Reasons related to the UMD requirement.
   * @throws MChipEngineException if the rule cannot be evaluated.
   */
  @Override
  public final List<Reason> evaluate(
    final TransactionContext tc)
    throws MChipEngineException {

    final List<Reason> reasons = new ArrayList<>();
    final TransactionCredentialsManager credentialsManager = tc.credentialsManager;

    final TransactionRange txRange = tc.getTransactionRange();
    // Reads the flag refreshed by CvmModelRule, which runs earlier in the default rule order.
    final boolean cdcvmActive = tc.riskManager.active;

    final boolean umdScriptsNeeded = credentialsManager.areUmdCredentialsSubjectToCvmFor(txRange,
                                                                                        tc.getCredentialsScope());
    final HostUmdConfig config;
    if (tc.getCredentialsScope() == CredentialsScope.CONTACTLESS) {
      config = tc.cryptoSession.contactless.getHostUmdConfig();
    } else {
      config = tc.cryptoSession.contact.getHostUmdConfig();
    }
    // UMD takes part unless the host config always generates a random UMD.
    final boolean umdInvolved = (config != HostUmdConfig.ALWAYS_GENERATE_RANDOM_UMD);

    // The reason is added only when all three hold: UMD is involved, the credentials are subject
    // to CVM for this range and scope, and CDCVM is not active.
    if (umdInvolved && umdScriptsNeeded && !cdcvmActive) {
      reasons.add(Reason.CREDENTIALS_NOT_ACCESSIBLE_WITHOUT_CDCVM);
    }

    return reasons;
  }

}
