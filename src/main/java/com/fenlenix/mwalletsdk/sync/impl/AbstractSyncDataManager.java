/*
 * Decides how one locally stored card is reconciled with its server copy and reports the outcome
 * as a CardSyncResult. onSyncCard works through its cases in a fixed order: a missing online card
 * leads to deletion, a missing local card marks a purge candidate, and a card still pending
 * digitization is left alone. Otherwise it collects masked PAN and expiry changes and passes the
 * status change and data update to the subclass's abstract hooks. Subclasses carry out the storage
 * work; this class only chooses which hook to call.
 */
package com.fenlenix.mwalletsdk.sync.impl;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.database.tables.CardTable;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.sync.SyncDataManager;

import java.util.Objects;

import org.slf4j.Logger;

public abstract class AbstractSyncDataManager implements SyncDataManager {

    private static final Logger LOGGER = DELoggerFactory.getLogger(AbstractSyncDataManager.class);

    @Override
    public CardSyncResult onSyncCard(WalletCard localCard, WalletCard onlineCard) {
        LOGGER.debug("onSyncCard local:{}  -  online: {}", localCard, onlineCard);

        // The online check comes first, so when both cards are null the deletion branch runs and
        // deleteLocalAndDigitalCard receives null. Its boolean result is ignored and Deleted is
        // reported either way.
        if (onlineCard == null) {
            LOGGER.debug("online card is null: delete local and digital card");
            deleteLocalAndDigitalCard(localCard);
            return CardSyncResult.Deleted;
        } else if (localCard == null) {
            LOGGER.debug("local card is null: is eligible for purge process");
            return CardSyncResult.EligibleForPurge;
        } else if (isDigitizationPending(localCard)) {
            LOGGER.debug("local card is in pending digitization: no sync");
            return CardSyncResult.NoSync;
        }

        // The change set is built once, before the status comparison, so both update branches
        // below apply the same values.
        CardTable.CardValues cardValues = prepareCardUpdateValues(localCard, onlineCard);

        // When the statuses differ the result is Updated even if applyCardDataUpdate returns
        // false, because the status change counts on its own. The result of changeLocalCardStatus
        // is not read.
        if(localCard.getCardStatus() != onlineCard.getCardStatus()){
            LOGGER.debug("online card status: {}, local card status: {}", onlineCard.getCardStatus(), localCard.getCardStatus());
            changeLocalCardStatus(localCard, onlineCard.getCardStatus());
            applyCardDataUpdate(localCard, onlineCard, cardValues);
            return CardSyncResult.Updated;
        } else if(applyCardDataUpdate(localCard, onlineCard, cardValues)){
            return CardSyncResult.Updated;
        } else {
            return CardSyncResult.NoSync;
        }

    }

    private boolean isDigitizationPending(WalletCard localCard) {
        return localCard.getCardStatus() == WalletCardStatus.DigitizationPending;
    }

    /**
     * Returns an empty CardValues when neither field differs, so callers can pass it on without a
     * null check.
     */
    public CardTable.CardValues prepareCardUpdateValues(WalletCard localCard, WalletCard onlineCard) {
        CardTable.CardValues updateValues = new CardTable.CardValues();
        if (isStringToUpdate(localCard.getMaskedPan(), onlineCard.getMaskedPan())) {
            updateValues.addValueForMaskedPan(onlineCard.getMaskedPan());
        }
        if (isStringToUpdate(localCard.getExpiryDate(), onlineCard.getExpiryDate())) {
            updateValues.addValueForExpiryDate(onlineCard.getExpiryDate());
        }
        return updateValues;
    }

    /**
     * A null online value never replaces local data. For example, local "A" with online null gives
     * false, local null with online "A" gives true, and equal strings give false.
     */
    protected boolean isStringToUpdate(String localElement, String onlineElement) {
        return onlineElement != null && !Objects.equals(localElement, onlineElement);
    }

    /**
     * Called only when the online card is null. onSyncCard does not read the returned boolean.
     */
    protected abstract boolean deleteLocalAndDigitalCard(WalletCard localCard);

    protected abstract boolean changeLocalCardStatus(WalletCard localCard, WalletCardStatus cardStatus);

    /**
     *
     * @return true if values applied, false otherwise
     */
    protected abstract boolean applyCardDataUpdate(WalletCard localCard, WalletCard onlineCard, CardTable.CardValues updateValues);

}
