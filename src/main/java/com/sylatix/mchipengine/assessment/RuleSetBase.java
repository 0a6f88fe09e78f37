package com.sylatix.mchipengine.assessment;

import com.sylatix.mchipengine.assessment.rules.AssessmentRule;
import com.sylatix.mchipengine.assessment.rules.common.CredentialsAvailabilityRule;
import com.sylatix.mchipengine.assessment.rules.common.ConditionsRule;
import com.sylatix.mchipengine.assessment.rules.common.TransitRule;
import com.sylatix.mchipengine.assessment.rules.common.ConsentRule;
import com.sylatix.mchipengine.assessment.rules.common.CvmModelRule;
import com.sylatix.mchipengine.assessment.rules.common.UmdRule;
import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.transaction.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintains the logic of the {@code RuleSet} to apply to get relevant reasons for the Assessor advice.
 */
public abstract class RuleSetBase {

  /**
   * Set of {@code AssessementRules} to apply for obtaining the reasons for the assessment advice.
   */
  public List<AssessmentRule> extraRules = new ArrayList<>();

  /**
   * Set of default {@code AssessementRules} to apply for obtaining reasons for the assessment advice.
   */
  private List<AssessmentRule> defaultRules = new ArrayList<>();

  /**
   * Creates a RuleSet, populating it with the default rules.
   */
  RuleSetBase() {
    // Rules run in insertion order, which sets the order of reasons. CvmModelRule must stay ahead
    // of UmdRule, which reads the active flag it refreshes.
    this.addDefaultRule(new CvmModelRule());
    this.addDefaultRule(new ConsentRule());
    this.addDefaultRule(new UmdRule());
    this.addDefaultRule(new CredentialsAvailabilityRule());
    this.addDefaultRule(new ConditionsRule());
    this.addDefaultRule(new TransitRule());
  }

  /**
   * Evaluates the given data with the provided list of rules to collect all their relevant reasons.
   *
   * @param rules list of {@code Rule} to be evaluated.
   * @param tc TransactionContext to take into account.
   * @return list of {@code Reason}s that should be taken into account for the advice.
   * @throws MChipEngineException if a rule cannot be evaluated.
   */
  public static List<Reason> collectReasons(
    final List<AssessmentRule> rules,
    final TransactionContext tc)
    throws MChipEngineException {

    // Reasons keep first-seen order; a reason already returned by an earlier rule is not added
    // again.
    final List<Reason> reasons = new ArrayList<>();

    for (final AssessmentRule rule : rules) {

      // An exception from any rule propagates, and no partial list is returned.
      final List<Reason> partialReasons = rule.evaluate(tc);

      for (final Reason reason : partialReasons) {

        // avoid duplicates
        if (!reasons.contains(reason)) {
          reasons.add(reason);
        }

      }

    }

    return reasons;
  }

  /**
   * Gets the list of reasons.
   *
   * @param tc TransactionContext to take into account.
   * @return list of {@code Reason}s that should be taken into account for the advice.
   * @throws MChipEngineException if a rule cannot be evaluated.
   */
  public final List<Reason> getReasons(
    final TransactionContext tc)
    throws MChipEngineException {

    // Only the default rules are evaluated here; a caller wanting extraRules must pass them to
    // collectReasons itself.
    return collectReasons(this.defaultRules, tc);
  }

  /**
   * Add a rule to the {@link #extraRules} list.
   *
   * @param rule Instance of {@link AssessmentRule} to add to the list.
   */
  final void addExtraRule(
    final AssessmentRule rule) {
    // extraRules is public, so it can also be changed directly without this method.
    this.extraRules.add(rule);
  }

  /**
   * Add a rule to the {@link #defaultRules} list.
   *
   * @param rule Instance of {@link AssessmentRule} to add to the list.
   */
  final void addDefaultRule(
    final AssessmentRule rule) {
    this.defaultRules.add(rule);
  }

}
