/*
 * Stores cards in the INVALID_CARD table with the same queries as the card DAO but with no cache,
 * so every read goes to the table and writes need no cache upkeep. Each call runs one statement on
 * its own connection through AbstractDao and reports SQLite failures as WalletDatabaseException.
 * Lookups by id or token keep only the first matching row and return null when none match.
 */
package com.fenlenix.mwalletsdk.database.dao.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.database.SafeDatabaseBridge;
import com.fenlenix.mwalletsdk.database.dao.InvalidCardDao;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.tables.InvalidCardTable;
import com.fenlenix.mwalletsdk.database.utils.ISingleResultReader;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;

import java.util.List;

import org.slf4j.Logger;

public class InvalidCardDaoImpl extends AbstractDao implements InvalidCardDao {

    private static final Logger LOGGER = DELoggerFactory.getLogger(InvalidCardDaoImpl.class);

    public InvalidCardDaoImpl(SafeDatabaseBridge bridge) {
        super(bridge);
    }

    @Override
    public List<WalletCard> getAllAvailableCards() throws WalletDatabaseException {
        return executeQuery("INVALID_CARD", InvalidCardTable.getColumnNames(), null, null, InvalidCardTable.getCursorReader());
    }

    /**
     * The reader maps all matching rows; only the first is returned, and an empty or null list
     * gives null rather than an exception.
     */
    @Override
    public WalletCard getCardById(String cardId) throws WalletDatabaseException {
        List<WalletCard> walletCards = executeQuery("INVALID_CARD", InvalidCardTable.getColumnNames(),
                InvalidCardTable.selectionById(), new String[] {cardId}, InvalidCardTable.getCursorReader());
        if (walletCards != null && walletCards.size() > 0) {
            return walletCards.get(0);
        }
        return null;
    }

    @Override
    public WalletCard getCardByTokenReference(String tokenId) throws WalletDatabaseException {
        List<WalletCard> walletCards = executeQuery("INVALID_CARD", InvalidCardTable.getColumnNames(),
                InvalidCardTable.selectionByTokenReference(), new String[] {tokenId}, InvalidCardTable.getCursorReader());
        if (walletCards != null && walletCards.size() > 0) {
            return walletCards.get(0);
        }
        return null;
    }

    /**
     * Reads only the token column. No matching row gives null through moveToFirst, and any
     * exception inside the reader is logged and turned into null instead of a
     * WalletDatabaseException.
     */
    @Override
    public String getTokenReferenceByCardId(String cardId) throws WalletDatabaseException {
        return executeQuery("INVALID_CARD", new String[] {InvalidCardTable.TokenIdColumn.getName()},
                InvalidCardTable.selectionById(), new String[] {cardId}, new ISingleResultReader<String>() {
                    @Override
                    public String readCursor(Cursor cursor) {
                        try {
                            if (!cursor.moveToFirst()) {
                                return null;
                            }
                            return cursor.getString(cursor.getColumnIndex(InvalidCardTable.TokenIdColumn.getName()));
                        } catch (Exception ex) {
                            LOGGER.error("getTokenReferenceByCardId error:", ex.getMessage(), ex);
                        }
                        return null;
                    }
                });
    }

    /**
     * @param card The card to be inserted
     * @param replaceOnError the conflict algorithm
     * @throws WalletDatabaseException
     */
    @Override
    public void insertCard(InvalidCardTable.CardValues card, boolean replaceOnError) throws WalletDatabaseException {
        // True gives CONFLICT_REPLACE, where the clashing row is deleted and this one inserted.
        // False gives CONFLICT_ABORT, where the constraint error is wrapped in
        // WalletDatabaseException.
        int conflictAlgorithm = replaceOnError ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_ABORT;
        insertValues("INVALID_CARD", card.getContentValues(), conflictAlgorithm);
    }

    @Override
    public void updateCard(String instrumentId, InvalidCardTable.CardValues card) throws WalletDatabaseException {
        // Rows are matched by instrument id through a bound argument. An id matching nothing
        // updates zero rows, and no error is raised because the count is not checked.
        updateValues("INVALID_CARD", card.getContentValues(), InvalidCardTable.selectionById(), new String[] {instrumentId});
    }

    /**
     * Delete card by cardInstrumentID
     * @param instrumentId unique key used to identify a card
     * @throws WalletDatabaseException
     */
    @Override
    public void deleteCardById(String instrumentId) throws WalletDatabaseException {
        deleteValues("INVALID_CARD", InvalidCardTable.selectionById(), new String[] {instrumentId});
    }

    @Override
    public void deleteAllCards() throws WalletDatabaseException {
        // A null where clause removes every row of the table.
        deleteValues("INVALID_CARD", null, null);
    }

    @Override
    public void updateCardStatus(String instrumentId, WalletCardStatus cardStatus) throws WalletDatabaseException {
        // Only the card status goes into the values, so the other columns of the row are left as
        // they are.
        InvalidCardTable.CardValues valueToUpdate = new InvalidCardTable.CardValues();
        valueToUpdate.addValueForCardStatus(cardStatus);
        updateValues("INVALID_CARD", valueToUpdate.getContentValues(), InvalidCardTable.selectionById(), new String[] {instrumentId});
    }
}
