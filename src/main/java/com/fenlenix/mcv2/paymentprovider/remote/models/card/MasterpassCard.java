/*
 * Adds two read-only flags to a wallet card: Masterpass verification and requested 3DS.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models.card;

import com.fenlenix.mwalletsdk.model.card.WalletCard;

public interface MasterpassCard extends WalletCard {

    boolean isMasterpassVerified();

    boolean isRequested3DS();

}
