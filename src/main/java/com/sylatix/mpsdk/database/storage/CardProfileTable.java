package com.sylatix.mpsdk.database.storage;

import android.database.Cursor;

import com.sylatix.mpsdk.componentinterface.database.state.CardState;
import com.sylatix.mpsdk.database.model.CardProfileRow;
import com.sylatix.mpsdk.database.model.DatabaseAccess;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The card_profiles_lists table, with a cache of its rows. A row's checksum covers card id,
 * profile version, card state and the hex of the encrypted profile, in that order.
 */
public final class CardProfileTable extends TableBase {

    /** The rows as last read; dropped after every write. */
    public final Cache cache = new Cache();

    public CardProfileTable(DatabaseAccess databaseAccess) {
        super(databaseAccess);
    }

    public void ensureCacheLoaded() {
        if (cache.cardProfiles == null) {
            cache.cardProfiles = getAllCardProfiles();
        }
    }

    public List<CardProfileRow> getAllCardProfiles() {
        List<CardProfileRow> rows = new ArrayList<>();
        Cursor cursor = openHelper.getReadableDatabase().rawQuery("SELECT * FROM card_profiles_lists", null);
        while (cursor.moveToNext()) {
            CardProfileRow row = new CardProfileRow();
            row.cardId = cursor.getString(cursor.getColumnIndex("card_id"));
            row.cardState = cursor.getInt(cursor.getColumnIndex("card_state"));
            row.profileData = cursor.getBlob(cursor.getColumnIndex("profile_data"));
            row.profileDataVersion = cursor.getString(cursor.getColumnIndex("profile_data_version"));
            row.checksum = cursor.getBlob(cursor.getColumnIndex("checksum"));
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    /** The stored row of the card, or null. */
    public CardProfileRow getCardProfile(String cardId) {
        ensureCacheLoaded();
        checkIntegrity();
        for (CardProfileRow row : cache.cardProfiles) {
            if (row.cardId.equals(cardId)) {
                return row;
            }
        }
        return null;
    }

    /** The card's state value, or NOT_ACTIVATED's when the card is unknown. */
    public int getCardState(String cardId) {
        CardProfileRow row = getCardProfile(cardId);
        return row != null ? row.cardState : CardState.NOT_ACTIVATED.getValue();
    }

    public void checkIntegrity() {
        if (!incidentHandler.isEnabled()) {
            log.infoLog("Card Profile Table | Security incident service is disabled");
            return;
        }
        ensureCacheLoaded();
        for (CardProfileRow row : cache.cardProfiles) {
            String rowText = row.cardId + row.profileDataVersion + row.cardState + ByteArray.of(row.profileData);
            if (hasChecksumMismatch("Card profile table", row.checksum, rowText.getBytes())) {
                reportSecurityIncident();
                return;
            }
        }
    }

    public static final class Cache {
        public List<CardProfileRow> cardProfiles;

        public void invalidate() {
            cardProfiles = null;
        }
    }
}
