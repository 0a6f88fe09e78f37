package com.sylatix.mchipengine.assessment;

import com.sylatix.mchipengine.assessment.rules.standard.StandardConditionsRule;
import com.sylatix.mchipengine.assessment.rules.standard.StandardConsentRule;
import com.sylatix.mchipengine.assessment.rules.standard.StandardContextRule;
import com.sylatix.mchipengine.assessment.rules.standard.StandardCredentialsRule;
import com.sylatix.mchipengine.assessment.rules.standard.StandardCvmModelRule;
import com.sylatix.mchipengine.assessment.rules.standard.StandardUmdRule;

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
    this.addExtraRule(new StandardCvmModelRule());
    this.addExtraRule(new StandardContextRule());
    this.addExtraRule(new StandardCredentialsRule());
    this.addExtraRule(new StandardConsentRule());
    this.addExtraRule(new StandardConditionsRule());
    this.addExtraRule(new StandardUmdRule());
  }

}
