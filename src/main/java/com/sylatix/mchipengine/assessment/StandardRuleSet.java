package com.sylatix.mchipengine.assessment;

import com.sylatix.mchipengine.assessment.rules.common.ConditionsRule;
import com.sylatix.mchipengine.assessment.rules.common.ConsentRule;
import com.sylatix.mchipengine.assessment.rules.common.ContextRule;
import com.sylatix.mchipengine.assessment.rules.common.CredentialsAvailabilityRule;
import com.sylatix.mchipengine.assessment.rules.common.CvmModelRule;
import com.sylatix.mchipengine.assessment.rules.common.UmdRule;

/**
 * This {@code RuleSet} contains an extra set of rules.
 */
public final class StandardRuleSet
  extends RuleSetBase {

  /**
   * Creates a {@code StandardRuleSet}, populating it with the rules contained in it.
   */
  public StandardRuleSet() {
    super();

    // These rules go into extraRules, so getReasons, which evaluates only the default rules set by
    // super(), does not run them.
    this.addExtraRule(new CvmModelRule());
    this.addExtraRule(new ContextRule());
    this.addExtraRule(new CredentialsAvailabilityRule());
    this.addExtraRule(new ConsentRule());
    this.addExtraRule(new ConditionsRule());
    this.addExtraRule(new UmdRule());
  }

}
