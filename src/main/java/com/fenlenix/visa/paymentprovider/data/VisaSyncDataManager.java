/*
 * Connects AbstractSyncDataManager's card sync to VisaCardManager. A status change, a deletion and
 * a data update of a local card are each delegated by the local card's instrument id, and
 * VisaCardManager's boolean result is returned unchanged.
 */
package com.fenlenix.visa.paymentprovider.data;

import com.fenlenix.mwalletsdk.database.tables.CardTable;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.sync.impl.AbstractSyncDataManager;
import com.fenlenix.visa.paymentprovider.card.VisaCardManager;

public class VisaSyncDataManager extends AbstractSyncDataManager {

    private final VisaCardManager visaCardManager;

    public VisaSyncDataManager(VisaCardManager visaCardManager) {
        this.visaCardManager = visaCardManager;
    }

    @Override
    protected boolean changeLocalCardStatus(WalletCard localCard, WalletCardStatus remoteStatus) {
        return visaCardManager.blockUnblockLocalAndDigitalCard(remoteStatus, localCard.getInstrumentId());
    }

    @Override
    protected boolean deleteLocalAndDigitalCard(WalletCard localCard) {
        return visaCardManager.deleteLocalAndDigitalCard(localCard.getInstrumentId());
    }

    @Override
    protected boolean applyCardDataUpdate(WalletCard localCard, WalletCard remoteCard, CardTable.CardValues remoteValues) {
        // Only the local instrument id and the remote column values are handed to the card
        // manager.
        return visaCardManager.updateCardDataWithValues(localCard.getInstrumentId(), remoteValues);
    }
}
