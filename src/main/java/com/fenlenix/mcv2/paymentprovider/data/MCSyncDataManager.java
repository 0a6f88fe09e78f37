/*
 * Connects the base sync manager's three local-change hooks to MCCardManager: each override passes
 * the local card, or its instrument id, to the card manager and returns that call's boolean
 * result. Only the status change catches exceptions, turning them into false; deletion and data
 * updates let any exception propagate to the caller. For data updates, only the prepared column
 * values are written.
 */
package com.fenlenix.mcv2.paymentprovider.data;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mcv2.paymentprovider.card.MCCardManager;
import com.fenlenix.mwalletsdk.database.tables.CardTable;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.sync.impl.AbstractSyncDataManager;

import org.slf4j.Logger;

/**
 * Manager to make update on active card status on Digital Card depending on local change.
 */

public class MCSyncDataManager extends AbstractSyncDataManager {

    private static final Logger LOGGER = DELoggerFactory.getLogger(MCSyncDataManager.class);
    private final MCCardManager cardManager;

    /**
     * The card manager is fixed at construction and shared by all three hooks.
     */
    public MCSyncDataManager(MCCardManager cardManager) {
        this.cardManager = cardManager;
    }

    @Override
    protected boolean changeLocalCardStatus(WalletCard localCard, WalletCardStatus newStatus) {
        try {
            return this.cardManager.blockUnblockLocalAndDigitalCard(localCard, newStatus);
        } catch (Exception e) {
            LOGGER.error("changeLocalCardStatus ex", e.getMessage(), e);
            return false;
        }
    }

    @Override
    protected boolean deleteLocalAndDigitalCard(WalletCard localCard) {
        return this.cardManager.deleteLocalAndDigitalCard(localCard.getInstrumentId());
    }

    @Override
    protected boolean applyCardDataUpdate(WalletCard localCard, WalletCard newRemoteCard, CardTable.CardValues cardContentValue) {
        return this.cardManager.updateCardDataWithValues(localCard.getInstrumentId(), cardContentValue);
    }

}
