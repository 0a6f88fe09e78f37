package com.sylatix.mchipengine.assessment.rules.common;

import com.sylatix.mchipengine.assessment.rules.AssessmentRule;
import com.sylatix.mchipengine.data.DataElementRegistry;
import com.sylatix.mchipengine.data.errors.DataElementException;
import com.sylatix.mchipengine.info.EmvInfoProvider;
import com.sylatix.mchipengine.transaction.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transaction.context.TransactionContext;
import com.sylatix.mchipengine.transactiondata.TapContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a {@code Rule} which verifies that the stored tap context matches the current transaction.
 */
public final class ContextRule
  extends AssessmentRule {

  /**
   * Verifies that the current transaction data match the tap context previously provided.
   *
   * @param ctcx Contactless transaction context to check.
   * @return true if there is no tap context or if it matches the transaction data.
   */
  private static boolean isContextMatching(
    final ContactlessTransactionContext ctcx) {

    final DataElementRegistry el = ctcx.cardData;
    // The tap context is static and shared; when none is stored, the rule passes.
    final TapContext tc = ContactlessTransactionContext.sharedInstance;

    if (tc != null) {
      try {
        final long amount = el.getAmountAuthorised().getValue();
        final String country = el.getTransactionCurrencyCode().getValue();
        final boolean mChip = ((EmvInfoProvider) ctcx.callbackBridge).enabled;

        // Amount, country and the alternate-AID flag set at Select must all match; any single
        // difference fails.
        if (tc.amount.getValue() == amount
          && tc.country.getValue().equals(country)
          && tc.mChipEnabled == mChip) {
          return true;
        }

        Long.valueOf(amount);
        Boolean.valueOf(mChip);
      } catch (DataElementException ee) {
        // treated as not matching
      }

      // Reached on a mismatch or when a data element cannot be read; both report
      // CONTEXT_NOT_MATCHING.
      return false;
    }

    return true;
  }

  /**
   * Returns Reasons related to the tap context matching the transaction data.
   *
   * @param ctcx TransactionContext to take into account.
   * @return List of {@link Reason}s related to the context matching or not.
   */
  @Override
  public final List<Reason> evaluate(
    final TransactionContext ctcx) {

    final List<Reason> reasons = new ArrayList<>();

    // Only contactless transactions are checked; other scopes never add a reason.
    if (ctcx.getCredentialsScope() == CredentialsScope.CONTACTLESS
      && !isContextMatching((ContactlessTransactionContext) ctcx)) {
      reasons.add(Reason.CONTEXT_NOT_MATCHING);
    }

    return reasons;
  }


}
