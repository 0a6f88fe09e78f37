package com.sylatix.mchipengine.assessment.rules.common;

import com.sylatix.mchipengine.assessment.rules.AssessmentRule;
import com.sylatix.mchipengine.dataelements.CardVerificationResultsModel;
import com.sylatix.mchipengine.profile.ApplicationProfile;
import com.sylatix.mchipengine.info.EmvInfoProvider;
import com.sylatix.mchipengine.transaction.context.TransactionContext;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a rule verifying conditions of use.
 */
public final class ConditionsRule
  extends AssessmentRule {

  /**
   * Returns the reasons for which a transaction is not allowed.
   *
   * @param pass If true, returns an empty list. Otherwise returns a list of reasons.
   * @return List of {@link Reason}s.
   */
  private static List<Reason> conditionsReasons(
    final boolean pass) {

    final List<Reason> reasons = new ArrayList<>();

    if (!pass) {
      reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
    }

    return reasons;
  }

  /**
   * Determines if any of the bits set in the val are also set in the conds represented in byte format.
   *
   * @param val {@code MChipByteArray} value characterizing the conditions mask.
   * @param conds {@code CardVerificationResults} value from the current transaction to check the mask against.
   * @return true if val and conds have a common set bit.
   */
  private static boolean hasMatchingBits(
    final MChipByteArray val,
    final CardVerificationResultsModel conds) {

    final MChipByteArray buffer = conds.value;

    for (int i = 0; i < val.getLength(); i++) {
      // Mask byte i is tested against CVR byte i+3. A 2-byte mask therefore checks CVR indices 3
      // and 4, so the CVR needs at least mask length plus 3 bytes.
      final byte mask = buffer.getByte(i + 3); // mask is applied from the fourth CVR byte on
      if ((mask & val.getByte(i)) != 0) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns Reasons related to the CVR checks and cryptogram generation.
   *
   * @param tc TransactionContext to take into account.
   * @return List of Reasons related to TRANSACTION_CONDITIONS checks.
   */
  @Override
  public final List<Reason> evaluate(
    final TransactionContext tc) {

    final CardVerificationResultsModel results = tc.config.cardInfo;

    if (tc.getCredentialsScope() == CredentialsScope.CONTACTLESS) {
      final MChipByteArray firstMask;
      final ApplicationProfile emvSwitches;

      // True only after an alternate AID select, in which case the alternate profile's masks
      // apply.
      final boolean mChip = ((EmvInfoProvider) tc.callbackBridge).enabled;
      if (mChip) {
        emvSwitches = tc.cryptoSession.contactless.alternate;
      } else {
        emvSwitches = tc.cryptoSession.contactless.primary;
      }

      firstMask = emvSwitches.pattern;
      final MChipByteArray extendedMask = emvSwitches.extendedRange;

      // extended range has priority over the regular mask
      if (tc.useExtendedRange && (extendedMask != null)) {

        final boolean intlTransactionInExtendedRangeExpected =
          (tc.callbackBridge.getConditionsOfUse() == ConditionsOfUse.INTERNATIONAL);

        final boolean pass;
        if (intlTransactionInExtendedRangeExpected) {
          // A set bit blocks the transaction: 0x04 of the first byte for international use, 0x02
          // otherwise. For example, a first byte of 0x06 blocks both.
          pass = (extendedMask.getByte(0) & 0x04) != 0x04;
        } else {
          pass = (extendedMask.getByte(0) & 0x02) != 0x02;
        }

        return conditionsReasons(pass);

      } else if (!tc.useExtendedRange && (firstMask != null)) {
        // Any bit shared by the mask and the CVR fails the transaction.
        return conditionsReasons(!hasMatchingBits(firstMask, results));
      }

    } else {
      final MChipByteArray firstMask = tc.cryptoSession.contact.pattern;
      if (firstMask != null) {
        return conditionsReasons(!hasMatchingBits(firstMask, results));
      }
    }

    // With no applicable mask, the conditions always pass.
    return conditionsReasons(true);
  }

}
