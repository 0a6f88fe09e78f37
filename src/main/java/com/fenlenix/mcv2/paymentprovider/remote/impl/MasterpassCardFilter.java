/*
 * Turns card JSON from the remote service into WalletCard objects, filtered against the cards
 * stored in the local wallet and against the masterpassVerified flag. The local card list is read
 * once in the constructor. parse then prefers a stored card with the same instrument id and,
 * depending on two switches, may fall back to building a new card with the BaseCardParser logic. A
 * null result means the card is skipped.
 */
package com.fenlenix.mcv2.paymentprovider.remote.impl;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.model.JSONParser;
import com.fenlenix.mwalletsdk.model.card.BaseCardParser;
import com.fenlenix.mwalletsdk.model.card.WalletCard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;

public class MasterpassCardFilter extends BaseCardParser implements JSONParser<WalletCard> {

    private final static Logger LOGGER = DELoggerFactory.getLogger(MasterpassCardFilter.class);

    private List<WalletCard> localCards;

    private boolean requireCardInLocalWallet;
    private boolean skipNotMasterpassVerified;

    /**
     * Defaults both switches to true, so only masterpass-verified cards that already exist in the
     * local wallet are returned.
     */
    public MasterpassCardFilter(DatabaseManager databaseManager) {
        this(databaseManager, true, true);
    }

    public MasterpassCardFilter(DatabaseManager databaseManager, boolean requireCardInLocalWallet, boolean skipNotMasterpassVerified) {
        super();
        try {
            this.requireCardInLocalWallet = requireCardInLocalWallet;
            this.skipNotMasterpassVerified = skipNotMasterpassVerified;
            // The card list is loaded only here, so cards stored later are not seen by this
            // filter. If the load throws, the list is empty and a card can only pass with
            // requireCardInLocalWallet switched off.
            localCards = databaseManager.getCardDao().getAllAvailableCards();
        } catch (Exception e) {
            LOGGER.error("MasterpassCardFilter error:", e.getMessage(), e);
            localCards = new ArrayList<>();
        }
    }

    @Override
    public WalletCard parse(JSONObject json) {
        return getDecoratedCard(json);
    }

    /**
     * Gets a decorated card from the first valid wallet card.
     * @param json the input json data
     * @return the decorated card
     */
    private WalletCard getDecoratedCard(JSONObject json) {
        // JSON without an instrumentId makes getString throw, which the catch below turns into
        // null.
        try {
            String instrumentId = json.getString(Constants.INSTRUMENT_ID_KEY);

            //take first local wallet card having that instrument id
            for (WalletCard cardLocal : localCards) {
                if (instrumentId.equals(cardLocal.getInstrumentId())) {
                    // A stored match is returned only when the JSON marks it masterpass-verified,
                    // whatever skipNotMasterpassVerified says. An unverified match returns null
                    // without checking further local cards.
                    return isMasterpassVerified(json) ? cardLocal : null;
                }
            }

            // With no stored match, a card is built from the JSON only when
            // requireCardInLocalWallet is false.
            return !requireCardInLocalWallet ? parseCardInternal(json) : null;

        } catch (Exception e) {
            LOGGER.error("getDecoratedCard error", e.getMessage(), e);
            return null;
        }
    }

    private WalletCard parseCardInternal(JSONObject json) {
        WalletCard walletCard = super.parse(json);
        if (walletCard == null) {
            LOGGER.warn("parseCardInternal fail: skip this card");
            return null;
        }

        // With skipNotMasterpassVerified off, an unverified parsed card is still returned.
        return !skipNotMasterpassVerified || isMasterpassVerified(json) ? walletCard : null;
    }

    private boolean isMasterpassVerified(JSONObject json) {
        if (json == null) return false;
        return json.optBoolean(Constants.MASTERPASS_VERIFIED_KEY, false);
    }

    @SuppressWarnings("unused")
    private boolean isRequested3DS(JSONObject json) {
        if (json == null) return false;
        return json.optBoolean(Constants.REQUESTED_3DS_KEY, false);
    }

    public boolean isRequireCardInLocalWallet() {
        return requireCardInLocalWallet;
    }

    public void setRequireCardInLocalWallet(boolean requireCardInLocalWallet) {
        this.requireCardInLocalWallet = requireCardInLocalWallet;
    }

    public boolean isSkipNotMasterpassVerified() {
        return skipNotMasterpassVerified;
    }

    public void setSkipNotMasterpassVerified(boolean skipNotMasterpassVerified) {
        this.skipNotMasterpassVerified = skipNotMasterpassVerified;
    }

    private static class Constants {
        private static final String INSTRUMENT_ID_KEY = "instrumentId";
        private static final String MASTERPASS_VERIFIED_KEY = "masterpassVerified";
        private static final String REQUESTED_3DS_KEY = "requested3DS";
    }

}
