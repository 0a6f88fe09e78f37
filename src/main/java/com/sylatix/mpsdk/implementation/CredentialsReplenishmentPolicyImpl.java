/*
 * Decides when a card needs more payment credentials: a request is due once its available
 * credential count falls below three.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CredentialsReplenishmentPolicy;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class CredentialsReplenishmentPolicyImpl implements CredentialsReplenishmentPolicy {
    private LogUtils log;
    private int minCredentials;

    public CredentialsReplenishmentPolicyImpl() {
        this.minCredentials = 3;
        this.log = LogUtils.getInstance("SDK | " + CredentialsReplenishmentPolicyImpl.class.getName());
    }

    /**
     * Uses strictly less than, so with 3 credentials left it returns false and with 2 it returns
     * true.
     */
    public boolean shouldRequestNewCredentials(Card card) {
        return card.getNumberOfAvailableCredentials() < this.minCredentials;
    }
}
