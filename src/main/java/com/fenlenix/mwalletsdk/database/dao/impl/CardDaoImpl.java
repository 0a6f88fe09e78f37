/*
 * Reads and writes wallet cards in the CARD table through the synchronous helpers of AbstractDao,
 * each of which opens a connection, runs one statement, closes it and turns SQLite errors into
 * WalletDatabaseException. A CardCache holds the default payment card. The two default reads check
 * it before the table, the default setter fills it after a successful write, and writes that touch
 * a card by id, or the whole table, clear it first. Lookups by id or token return the first
 * matching row, or null.
 */
package com.fenlenix.mwalletsdk.database.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.database.SafeDatabaseBridge;
import com.fenlenix.mwalletsdk.database.dao.CardDao;
import com.fenlenix.mwalletsdk.database.dao.cache.CardCache;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.tables.CardTable;
import com.fenlenix.mwalletsdk.database.utils.ISingleResultReader;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;

import java.util.List;

import org.slf4j.Logger;

public class CardDaoImpl extends AbstractDao implements CardDao {

    private static final Logger LOGGER = DELoggerFactory.getLogger(CardDaoImpl.class);
    /**
     * Kept for the life of this DAO; when it holds no default card, the default reads always fall
     * back to a query of the table.
     */
    private CardCache cardCache;

    public CardDaoImpl(SafeDatabaseBridge bridge, Context context) {
        super(bridge);
        cardCache = new CardCache(context);
    }

    @Override
    public List<WalletCard> getAllAvailableCards() throws WalletDatabaseException {
        return executeQuery("CARD", CardTable.getColumnNames(), null, null, CardTable.getCursorReader());
    }

    /**
     * The reader turns every matching row into a card and only the first is kept, so if two rows
     * share an id the one the cursor yields first wins. An empty or null list gives null.
     */
    @Override
    public WalletCard getCardById(String cardId) throws WalletDatabaseException {
        List<WalletCard> walletCards = executeQuery("CARD", CardTable.getColumnNames(),
                CardTable.selectionById(), new String[] {cardId}, CardTable.getCursorReader());
        if (walletCards != null && walletCards.size() > 0) {
            return walletCards.get(0);
        }
        return null;
    }

    @Override
    public WalletCard getCardByTokenReference(String tokenId) throws WalletDatabaseException {
        List<WalletCard> walletCards = executeQuery("CARD", CardTable.getColumnNames(),
                CardTable.selectionByTokenReference(), new String[] {tokenId}, CardTable.getCursorReader());
        if (walletCards != null && walletCards.size() > 0) {
            return walletCards.get(0);
        }
        return null;
    }

    /**
     * Queries only the token column of the row with this id, and reads it with a single-result
     * reader instead of building a full card.
     */
    @Override
    public String getTokenReferenceByCardId(String cardId) throws WalletDatabaseException {
        return executeQuery("CARD", new String[]{CardTable.TokenIdColumn.getName()},
                CardTable.selectionById(), new String[]{cardId}, new ISingleResultReader<String>() {
                    @Override
                    public String readCursor(Cursor cursor) {
                        // Errors inside the reader are logged and swallowed, so a cursor failure
                        // here yields null rather than a WalletDatabaseException. An empty result
                        // also gives null, because moveToFirst fails.
                        try {
                            if (!cursor.moveToFirst()) {
                                return null;
                            }
                            return cursor.getString(cursor.getColumnIndex(CardTable.TokenIdColumn.getName()));
                        } catch (Exception ex) {
                            LOGGER.error("getTokenReferenceByCardId error:", ex.getMessage(), ex);
                        }
                        return null;
                    }
                });
    }

    /**
     * A cached default answers true at once. Otherwise the table is asked for the primary keys of
     * rows whose default flag matches "1", and any returned row counts as yes.
     */
    @Override
    public boolean isDefaultHCECardDefined() throws WalletDatabaseException {
        if (cardCache.isDefaultPaymentCardPresent()) {
            return true;
        }

        Boolean result = executeQuery("CARD", new String[] {CardTable.getPrimaryKeyColumnName()},
                CardTable.selectionByDefaultHCE(), new String[] {"1"}, new ISingleResultReader<Boolean>() {

            @Override
            public Boolean readCursor(Cursor cursor) {
                return (cursor.getCount() > 0) ? true : false;
            }
        });

        return result;
    }

    /**
     * Checks the cache, then the table. A card found only in the table is returned without being
     * cached, so every call made while the cache is empty queries again.
     */
    @Override
    public WalletCard getDefaultCardForHCEPayments() throws WalletDatabaseException {
        WalletCard cachedDefaultPaymentCard = cardCache.getDefaultPaymentCard();
        if (cachedDefaultPaymentCard != null) {
            return cachedDefaultPaymentCard;
        }

        List<WalletCard> walletCards = executeQuery("CARD", CardTable.getColumnNames(),
                CardTable.selectionByDefaultHCE(), new String[] {"1"}, CardTable.getCursorReader());
        if (walletCards != null && walletCards.size() > 0) {
            return walletCards.get(0);
        }

        return null;
    }

    /**
     * Clears the cache, removes the default flag from every row (a null where clause matches all
     * rows), then sets it on the row with this id. Each update opens its own connection. If the id
     * matches no row, no card is left flagged and false is returned; for example, with three cards
     * and an unknown id, all three end unflagged.
     */
    @Override
    public boolean setDefaultCardForHCEPayments(String id) throws WalletDatabaseException {
        invalidateCache();

        //Remove previous defaultValue
        CardTable.CardValues defaultValuesForUpdate = new CardTable.CardValues();
        defaultValuesForUpdate.addValueForDefaultForPayment(false);
        updateValues("CARD", defaultValuesForUpdate.getContentValues(), null, null);

        //Add new defaultForValue
        CardTable.CardValues newDefaultValuesForUpdate = new CardTable.CardValues();
        newDefaultValuesForUpdate.addValueForDefaultForPayment(true);
        long rows = updateValues("CARD", newDefaultValuesForUpdate.getContentValues(),
                CardTable.selectionById(), new String[] {id});
        return rows > 0;
    }

    @Override
    public boolean setDefaultCardForHCEPayments(WalletCard card) throws WalletDatabaseException {
        // The cache is set only after the table has marked this card as default.
        boolean result = setDefaultCardForHCEPayments(card.getInstrumentId());
        if (result) {
            cardCache.setDefaultPaymentCard(card);
        }
        return result;
    }

    /**
     *
     * @param card The carrd to be inserted
     * @param replaceOnError the conflict algorithm
     * @throws WalletDatabaseException
     */
    @Override
    public void insertCard(CardTable.CardValues card, boolean replaceOnError) throws WalletDatabaseException {
        // True maps to CONFLICT_REPLACE, where SQLite deletes the clashing row and inserts this
        // one. False maps to CONFLICT_ABORT, where the clash raises a constraint error that
        // insertValues wraps in WalletDatabaseException.
        int conflictAlgorithm = replaceOnError ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_ABORT;
        insertValues("CARD", card.getContentValues(), conflictAlgorithm);
    }

    @Override
    public void updateCard(String instrumentId, CardTable.CardValues card) throws WalletDatabaseException {
        // Done before the write, so the cached default for this id is already gone even if the
        // update then fails.
        cardCache.clearDefaultPaymentCardById(instrumentId);
        updateValues("CARD", card.getContentValues(), CardTable.selectionById(), new String[] {instrumentId});
    }

    /**
     * Delete card by cardInstrumentID
     * @param instrumentId unique key used to identify a card
     * @throws WalletDatabaseException
     */
    @Override
    public void deleteCardById(String instrumentId) throws WalletDatabaseException {
        // Same order as updateCard: the cached default for this id is cleared first, then the row
        // is deleted.
        cardCache.clearDefaultPaymentCardById(instrumentId);
        deleteValues("CARD", CardTable.selectionById(), new String[] {instrumentId});
    }

    @Override
    public void deleteAllCards() throws WalletDatabaseException {
        // The whole cache is cleared, then a null where clause deletes every row.
        invalidateCache();
        deleteValues("CARD", null, null);
    }

    @Override
    public void updateCardStatus(String instrumentId, WalletCardStatus cardStatus) throws WalletDatabaseException {
        // Only the status goes into the values, so the other columns of the row keep their
        // contents.
        cardCache.clearDefaultPaymentCardById(instrumentId);

        CardTable.CardValues valueToUpdate = new CardTable.CardValues();
        valueToUpdate.addValueForCardStatus(cardStatus);
        updateValues("CARD", valueToUpdate.getContentValues(), CardTable.selectionById(), new String[] {instrumentId});
    }

    private void invalidateCache() {
        cardCache.clearDefaultPaymentCard();
    }
}
