/*
 * Answers the wallet engine's consent query by asking the authentication service's internal
 * CdCvmValidator for the application's authentication status; consent holds only for a VALID
 * result.
 */
package com.fenlenix.mcv2.paymentprovider.internal.consent;

import android.content.Context;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.cdcvm.CdCvmValidator;
import com.fenlenix.mwalletsdk.services.AuthenticationService;

public class DefaultWalletConsentManager implements WalletConsentManager {

    private final AuthenticationService authenticationService;

    public DefaultWalletConsentManager(final Context context, final AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    @Override
    public boolean isConsentGiven() {
        return isConsentGivenImpl();
    }

    private boolean isConsentGivenImpl() {
        // The status is looked up for the application held by the MWallet singleton, not the
        // constructor's Context, so MWallet must be initialised first.
        return getAuthService().getInternalCdCvmValidator().getAuthStatus(MWallet.getInstance().getApplication()) == CdCvmValidator.ValidationResult.VALID;
    }

    private AuthenticationService getAuthService() {
        return this.authenticationService;
    }

}
