package com.sylatix.mchipengine.assessment.rules;

import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.transaction.context.TransactionContext;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipLogger;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.List;

/**
 * Implementation of a single assessment rule used to assist with returning the relevant reasons for a given advice.
 */
public abstract class AssessmentRule {

  /**
   * Instance of the {@link MChipLogger} to use for logging purposes.
   */
  public MChipLogger logger = DebugLog.getLogger();

  /**
   * Function that shall return the appropriate reason(s) if the rule applies, otherwise an empty List.
   *
   * @param tc TransactionContext to check.
   * @return Reasons for this rule, if the rule applies.
   * @throws MChipEngineException if the rule cannot be evaluated.
   */
  public abstract List<Reason> evaluate(final TransactionContext tc)
    throws MChipEngineException;
}
