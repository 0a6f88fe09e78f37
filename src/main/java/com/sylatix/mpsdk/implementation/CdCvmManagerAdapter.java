/*
 * Answers the payment engine's cardholder-verification queries by forwarding each one to a
 * CdCvmStatusProvider, keeping no state beyond the provider and card fixed at construction.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Class for adapting WalletCdCvmManager interface
 */
public class CdCvmManagerAdapter implements WalletCdCvmManager {

    LogUtils log = LogUtils.getInstance("SDK | " + CdCvmManagerAdapter.class.getName());

    private final CdCvmStatusProvider cdCvmStatusProvider;
    /**
     * Only isAuthenticated passes this card to the provider; the timing, blocked and enabled
     * queries ignore it.
     */
    private final Card card;
    /**
     * Constructor.
     * @param card - the card against which validation is performed
     * @param cdCvmStatusProvider - the CdCvmStatusProvider reference
     */
    public CdCvmManagerAdapter(CdCvmStatusProvider cdCvmStatusProvider, Card card) {
        // Neither argument is checked, so a null provider surfaces as a NullPointerException only
        // when the engine first calls a query.
        this.cdCvmStatusProvider = cdCvmStatusProvider;
        this.card = card;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimeOfLastAuthentication() {
        // The provider's timestamp is returned unchanged, so its units and its value when no
        // verification has happened are whatever the provider defines.
        return cdCvmStatusProvider.getTimeOfLastSuccessfulCdCvm();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAuthenticated() {
        return cdCvmStatusProvider.isCdCvmSuccessful(card);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCdCvmBlocked() {
        return cdCvmStatusProvider.isCdCvmBlocked();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCdCvmEnabled() {
        return cdCvmStatusProvider.isCdCvmEnabled();
    }
}
