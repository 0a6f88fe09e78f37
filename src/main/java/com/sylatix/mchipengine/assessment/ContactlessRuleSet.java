package com.sylatix.mchipengine.assessment;

import com.sylatix.mchipengine.assessment.rules.common.ContextRule;

/**
 * The rules of a tap: the common ones and the two-tap context check.
 */
public final class ContactlessRuleSet extends RuleSetBase {

    public ContactlessRuleSet() {
        super();
        this.addDefaultRule(new ContextRule());
    }
}
