/*
 * Decides whether a contactless payment may start: every registered WalletSecurityPolicy must
 * pass, and then the CDCVM validator chosen from the configuration turns its authentication status
 * into a consent result. The constructor fills the policy list and picks the validator once, so
 * both are ready before getConsentResult runs. More policies can be appended afterwards.
 */
package com.fenlenix.mwalletsdk.security.impl;

import android.app.Application;
import android.content.Context;

import com.fenlenix.mwalletsdk.cdcvm.CdCvmValidator;
import com.fenlenix.mwalletsdk.cdcvm.impl.AbstractCdCvmValidator;
import com.fenlenix.mwalletsdk.cdcvm.impl.AlwaysCdCvmValidator;
import com.fenlenix.mwalletsdk.cdcvm.impl.DeviceUnlockCdCvmValidator;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.configuration.WalletCdCvmModel;
import com.fenlenix.mwalletsdk.payment.PaymentType;
import com.fenlenix.mwalletsdk.security.WalletSecurityManager;
import com.fenlenix.mwalletsdk.security.WalletSecurityPolicy;

import java.util.ArrayList;
import java.util.List;

public class DefaultSecurityManager implements WalletSecurityManager {

    /**
     * Checked in insertion order. It starts with DeviceSecurePolicy and grows through
     * addWalletSecurityPolicy, which also accepts duplicates.
     */
    private List<WalletSecurityPolicy> policies;

    private AbstractCdCvmValidator internalCdCvmValidator;

    public DefaultSecurityManager(Application application, MWalletConfiguration config) {
        initialize(application, config);
    }

    private void initialize(Application application, MWalletConfiguration config) {
        // The list must exist before addDefaultPolicies appends to it.
        policies = new ArrayList<>();
        addDefaultPolicies();
        initializeCdCvm(application, config);
    }

    private void initializeCdCvm(Application application, MWalletConfiguration config) {
        // Only ALWAYS and DEVICE_UNLOCK are accepted. Any other model, including null, falls
        // through to the IllegalStateException, so construction fails.
        if (config.getWalletCdCvmModel() == WalletCdCvmModel.ALWAYS) {
            internalCdCvmValidator = new AlwaysCdCvmValidator(
                    application,
                    config.getAuthenticationExpireTime(),
                    config.getTransactionCountThreshold());
        } else if (config.getWalletCdCvmModel() == WalletCdCvmModel.DEVICE_UNLOCK) {
            internalCdCvmValidator = new DeviceUnlockCdCvmValidator(application);
        } else {
            throw new IllegalStateException("walletCdCvmModel is null!");
        }
    }

    private void addDefaultPolicies() {
        policies.add(new DeviceSecurePolicy());
    }

    private boolean checkInternalPolicies(Context context) {
        for (WalletSecurityPolicy policy : policies) {
            // The first policy that refuses stops the loop, so later policies are never consulted.
            if (!policy.canStartContactlessPayment(context)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ConsentResult getConsentResult(Context context, PaymentType paymentType) {
        // Policies take precedence: if any of them refuses, the validator is not asked at all.
        if (!checkInternalPolicies(context)) {
            return WalletSecurityManager.ConsentResult.REJECTED;
        }
        CdCvmValidator.ValidationResult authStatus = internalCdCvmValidator.getAuthStatus(context);
        switch (authStatus) {
            case VALID:
                return WalletSecurityManager.ConsentResult.CAN_PROCEED_WITH_PAYMENT;
            case INVALID:
                return WalletSecurityManager.ConsentResult.REJECTED;
            // RENEW_AUTHENTICATION asks the caller to authenticate the user again instead of
            // rejecting outright. Any status not listed here ends as REJECTED.
            case RENEW_AUTHENTICATION:
                return WalletSecurityManager.ConsentResult.USER_AUTH_REQUIRED;
            default:
                return WalletSecurityManager.ConsentResult.REJECTED;
        }
    }

    @Override
    public void addWalletSecurityPolicy(WalletSecurityPolicy policy) {
        policies.add(policy);
    }
}
