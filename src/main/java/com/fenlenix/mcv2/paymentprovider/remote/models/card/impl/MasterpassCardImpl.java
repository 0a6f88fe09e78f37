/*
 * Holds a wallet card plus two boolean flags that the card itself has no setters for, so they are
 * set through the nested builder. The builder keeps its own copy of the instrument id so build can
 * create a fresh card with it. It then lets the inherited setAllFields fill the shared card data
 * before it writes the two flags straight into the new card's private fields.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models.card.impl;

import com.fenlenix.mcv2.paymentprovider.remote.models.card.MasterpassCard;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.impl.WalletCardImpl;

public class MasterpassCardImpl extends WalletCardImpl implements MasterpassCard {

    private boolean masterpassVerified;
    private boolean requested3DS;

    public MasterpassCardImpl( String instrumentId ) {
        super(instrumentId);
    }

    @Override
    public boolean isMasterpassVerified() {
        return masterpassVerified;
    }

    @Override
    public boolean isRequested3DS() {
        return requested3DS;
    }

    public static class MasterpassCardBuilder extends WalletCardImpl.WalletCardBuilder {

        /**
         * Kept here as well as passed to the base builder, because build needs it to construct the
         * card.
         */
        private final String instrumentId;

        private boolean masterpassVerified;
        private boolean requested3DS;

        public MasterpassCardBuilder( String instrumentId ) {
            super(instrumentId);
            this.instrumentId = instrumentId;
        }

        public MasterpassCardBuilder setMasterpassVerified(boolean masterpassVerified) {
            this.masterpassVerified = masterpassVerified;
            return this;
        }

        public MasterpassCardBuilder setRequested3DS(boolean requested3DS) {
            this.requested3DS = requested3DS;
            return this;
        }

        @Override
        public MasterpassCardBuilder initWithCardData(WalletCard walletCard) {
            super.initWithCardData(walletCard);
            return this;
        }

        @Override
        public MasterpassCard build() {
            MasterpassCardImpl card = new MasterpassCardImpl(instrumentId);
            setAllFields(card);
            // Each flag stays false when its setter was never called.
            card.masterpassVerified = masterpassVerified;
            card.requested3DS = requested3DS;
            return card;
        }
    }

}
