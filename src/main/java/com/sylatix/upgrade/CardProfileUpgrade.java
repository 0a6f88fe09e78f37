/*
 * Rewrites every row of card_profiles_list into a new profile encoding for one earlier module
 * series. upgrade reads each row and decrypts card_data with the Android ID-derived key from
 * UpgradeCrypto. It parses the plaintext with the parser for the configured series, wraps it in
 * the matching adapter, and encodes it with CardProfileEncoder. All rows are converted and held in
 * memory before the table is emptied, so a row that fails to read throws before any delete. The
 * rows are then re-inserted, with the new encoding encrypted again under the same Android
 * ID-derived key.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.upgrade.adapter.OneOneSeriesProfileAdapter;
import com.sylatix.upgrade.adapter.OneZeroSeriesProfileAdapter;
import com.sylatix.upgrade.encoding.profile.CardProfileEncoder;
import com.sylatix.upgrade.legacy.mcbp.v11.profile.LegacyCardProfile;
import com.sylatix.upgrade.profile.DigitizedCardProfile;
import com.sylatix.upgrade.records.CardProfileRecord;
import com.sylatix.upgrade.utils.version.ModuleSeries;

import java.security.GeneralSecurityException;

public final class CardProfileUpgrade implements DatabaseUpgradeStep {
    /**
     * Series constant passed in by UpgradeFactory; it chooses which legacy parser and adapter turn
     * the decrypted data into the new encoding.
     */
    private int version;
    private final DatabaseUpgradeHelper upgradeHelper;
    private UpgradeCrypto upgradeCrypto;

    public CardProfileUpgrade(int series, DatabaseUpgradeHelper upgradeHelper) {
        version = series;
        this.upgradeHelper = upgradeHelper;
    }

    @Override
    public final void upgrade(SQLiteDatabase db, Context context, DatabaseCrypto databaseCrypto) {
        UpgradeCrypto upgradeCrypto;
        // One UpgradeCrypto is built per upgrade call and kept in the field, so each call uses the
        // Context and DatabaseCrypto it was given.
        upgradeCrypto = this.upgradeCrypto = new UpgradeCrypto(context, upgradeHelper, databaseCrypto);
        Cursor cursor = db.rawQuery("SELECT card_id , card_data , card_state , card_pin_state FROM card_profiles_list", null);
        try {
        int count = cursor.getCount();
        // Sized from the row count; retryIndex fills it in cursor order, and index later walks it
        // for the inserts.
        CardProfileRecord[] cardProfiles = new CardProfileRecord[count];

        if (cursor.moveToFirst()) {
            byte[] encodedProfile = null;
            CardProfileEncoder encoder = null;
            int index = 0, retryIndex = 0;
            do {
                try {
                    String cardId = cursor.getString(cursor.getColumnIndex("card_id"));
                    byte[] rawData = UpgradeCrypto.decrypt(cursor.getBlob(cursor.getColumnIndex("card_data")), upgradeCrypto.deriveKeyFromAndroidId());
                    long cardState = cursor.getLong(cursor.getColumnIndex("card_state"));
                    long pinState = cursor.getLong(cursor.getColumnIndex("card_pin_state"));
                    // A series matching neither constant leaves encodedProfile null for that row.
                    if (version == ModuleSeries.ONE_ZERO_SERIES) {
                        DigitizedCardProfile profile = DigitizedCardProfile.valueOf(rawData);
                        OneZeroSeriesProfileAdapter adapter = new OneZeroSeriesProfileAdapter(profile);
                        encoder = new CardProfileEncoder(adapter);
                        encodedProfile = encoder.encode();
                    } else if (version == ModuleSeries.ONE_ONE_SERIES) {
                        LegacyCardProfile cardProfile = LegacyCardProfile.valueOf(rawData);
                        OneOneSeriesProfileAdapter encoderSrc = new OneOneSeriesProfileAdapter(cardProfile);
                        encoder = new CardProfileEncoder(encoderSrc);
                        encodedProfile = encoder.encode();
                    } else {
                        encodedProfile = null;
                    }
                    // The id, card state and PIN state are carried over unchanged; only card_data
                    // changes form.
                    cardProfiles[retryIndex++] = new CardProfileRecord(cardId, encodedProfile, cardState, pinState);
                } catch (GeneralSecurityException | InvalidInput exc) {
                    exc.printStackTrace();
                    throw new LdeUncheckedException("Unable to read a card profile");
                }
            } while (cursor.moveToNext());
            cursor.close();
            // Runs only after every row has been read and converted into cardProfiles.
            db.delete("card_profiles_list", null, null);

            for (; index < count; index++) {
                CardProfileRecord record = cardProfiles[index];
                try {
                    int dbPosition = 1;
                    SQLiteStatement profileStatement = db.compileStatement("INSERT INTO card_profiles_list ( card_id , card_data , card_state , card_pin_state )  VALUES (?,?,?,?);");
                    profileStatement.bindString(dbPosition++, record.cardId);
                    // The new encoding goes back encrypted under the Android ID-derived key, the
                    // same key the old blob was decrypted with.
                    profileStatement.bindBlob(dbPosition++, upgradeCrypto.decryptForUse(record.cardData));
                    profileStatement.bindLong(dbPosition++, record.cardState);
                    profileStatement.bindLong(dbPosition++, record.cardPinState);
                    long statementGood = profileStatement.executeInsert();
                    profileStatement.clearBindings();
                    profileStatement.close();
                    // executeInsert returns -1 when the row could not be inserted, which is turned
                    // into an LdeUncheckedException that ends the loop.
                    if (statementGood == -1) {
                        throw new LdeUncheckedException("Unable to update the database");
                    }
                } catch (GeneralSecurityException | InvalidInput exc) {
                    exc.printStackTrace();
                    throw new LdeUncheckedException("Unable to update the database");
                }
            }
        }
        } finally {
            // Closes the cursor on every path, including when a read throws or the table is empty.
            cursor.close();
        }
    }
}
