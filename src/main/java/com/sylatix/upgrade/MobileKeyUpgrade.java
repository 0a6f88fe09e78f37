/*
 * Re-encrypts the encrypted columns of three tables in turn: mobile_keys, card_profiles_list and
 * suk_list. Each pass follows the same order: read every row, decrypt its encrypted columns with
 * the device ID-derived key, close the cursor, delete all rows, then insert each row again with
 * those columns encrypted by decryptForUse. The passes are independent, and a pass over an empty
 * table only closes its cursor. A decrypt failure while reading throws LdeUncheckedException
 * before that table's delete. An encryption failure while writing only prints the stack trace, and
 * that one row is not inserted again. Later passes still run after such a failure.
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
import com.sylatix.upgrade.records.CardProfileRecord;
import com.sylatix.upgrade.records.MobileKeyRecord;
import com.sylatix.upgrade.records.SukRecord;

import java.security.GeneralSecurityException;

public final class MobileKeyUpgrade implements DatabaseUpgradeStep {
    private final DatabaseUpgradeHelper upgradeHelper;
    private UpgradeCrypto upgradeCrypto;

    public MobileKeyUpgrade(DatabaseUpgradeHelper upgradeHelper) {
        this.upgradeHelper = upgradeHelper;
    }

    // Re-keys the stored data from the IMEI-derived key to the Android ID-derived key
    @Override
    public final void upgrade(SQLiteDatabase db, Context context, DatabaseCrypto databaseCrypto) {
        // Bind position counter for the mobile key INSERT, reset to 1 for each row.
        int int_col;
        UpgradeCrypto upgradeCrypto;
        // This one UpgradeCrypto serves all three passes; each deriveKeyFromDeviceId call derives
        // a fresh key.
        upgradeCrypto = this.upgradeCrypto = new UpgradeCrypto(context, upgradeHelper, databaseCrypto);
        Cursor cursor = db.rawQuery("SELECT card_id , mobile_keyset_id , mobile_key_type , mobile_key_value FROM mobile_keys", null);
        // With no rows, moveToFirst is false; the cursor is closed and the card profile pass runs
        // next.
        if (!cursor.moveToFirst()) {
            cursor.close();
        } else {
            int count = cursor.getCount();
            MobileKeyRecord[] records = new MobileKeyRecord[count];

            // A row that cannot be decrypted ends the upgrade before its table is emptied.
            int i = 0;
            do {
                try {
                    String cardId = cursor.getString(cursor.getColumnIndex("card_id"));
                    String mobileKeysetId = cursor.getString(cursor.getColumnIndex("mobile_keyset_id"));
                    String mobileKeyType = cursor.getString(cursor.getColumnIndex("mobile_key_type"));
                    // Only mobile_key_value is encrypted; the card id, keyset id and key type are
                    // copied as they are.
                    byte[] mobileKeyValue = UpgradeCrypto.decrypt(cursor.getBlob(cursor.getColumnIndex("mobile_key_value")), upgradeCrypto.deriveKeyFromDeviceId());
                    records[i++] = new MobileKeyRecord(cardId, mobileKeysetId, mobileKeyType, mobileKeyValue);
                } catch (GeneralSecurityException | InvalidInput e) {
                    e.printStackTrace();
                    throw new LdeUncheckedException("Unable to read the mobile key");
                }
            } while (cursor.moveToNext());

            cursor.close();
            // Runs only after every row is held in records.
            db.delete("mobile_keys", null, null);
            // Each read either fills a slot or throws, so filled equals count when this line is
            // reached.
            int filled = i;

            for (i = 0; i < filled; ++i) {
                MobileKeyRecord record = records[i];

                try {
                    // Values are bound in this INSERT's column order, which differs from the
                    // SELECT: value, keyset id, card id, type.
                    // decryptForUse encrypts the plaintext under the Android ID key.
                    byte[] encrypted = upgradeCrypto.decryptForUse(record.keyValue);
                    SQLiteStatement statement = db.compileStatement("INSERT INTO mobile_keys ( mobile_key_value , mobile_keyset_id , card_id , mobile_key_type )  VALUES (?,?,?,?);");
                    int_col = 1;
                    statement.bindBlob(int_col++, encrypted);
                    statement.bindString(int_col++, record.keysetId);
                    statement.bindString(int_col++, record.cardId);
                    statement.bindString(int_col++, record.keyType);
                    long insertId = statement.executeInsert();
                    // The statement is closed before the -1 check, so it is released whether the
                    // insert worked or not.
                    statement.close();
                    if (insertId == -1) {
                        throw new LdeUncheckedException("Unable to store the mobile key");
                    }
                } catch (GeneralSecurityException | InvalidInput e) {
                    // A row whose value cannot be encrypted is only logged here; the loop moves on
                    // and that key is not written back.
                    e.printStackTrace();
                }
            }
        }
        // The card profile pass runs whether or not mobile_keys had rows.
        Cursor allCardPorfiles = db.rawQuery("SELECT card_id , card_data , card_state , card_pin_state FROM card_profiles_list", null);
        // Sized from the row count before moveToFirst, so an empty table gives a zero-length array
        // that is never used.
        CardProfileRecord[] mCardProfileRecords = new CardProfileRecord[allCardPorfiles.getCount()];
        if (allCardPorfiles.moveToFirst()) {
            int i = 0;
            do {
                try {
                    String cardId = allCardPorfiles.getString(allCardPorfiles.getColumnIndex("card_id"));
                    // card_data is only re-keyed here; its plaintext is written back as read, with
                    // no re-encoding of the profile.
                    byte[] cardData = UpgradeCrypto.decrypt(allCardPorfiles.getBlob(allCardPorfiles.getColumnIndex("card_data")), upgradeCrypto.deriveKeyFromDeviceId());
                    long cardState = allCardPorfiles.getLong(allCardPorfiles.getColumnIndex("card_state"));
                    long pinState = allCardPorfiles.getLong(allCardPorfiles.getColumnIndex("card_pin_state"));
                    mCardProfileRecords[i++] = new CardProfileRecord(cardId, cardData, cardState, pinState);
                } catch (GeneralSecurityException | InvalidInput exc) {
                    exc.printStackTrace();
                    throw new LdeUncheckedException("Unable to read a card profile");
                }
            } while (allCardPorfiles.moveToNext());
            allCardPorfiles.close();
            // Clears the table only after every profile has been decrypted into
            // mCardProfileRecords.
            db.delete("card_profiles_list", null, null);
            int filled = i;
            for (i = 0; i < filled; i++) {
                CardProfileRecord record = mCardProfileRecords[i];
                try {
                    SQLiteStatement cardProfileStatement = db.compileStatement("INSERT INTO card_profiles_list ( card_id , card_data , card_state , card_pin_state )  VALUES (?,?,?,?);");
                    int index = 1;
                    cardProfileStatement.bindString(index++, record.cardId);
                    cardProfileStatement.bindBlob(index++, upgradeCrypto.decryptForUse(record.cardData));
                    cardProfileStatement.bindLong(index++, record.cardState);
                    cardProfileStatement.bindLong(index++, record.cardPinState);
                    long insertID = cardProfileStatement.executeInsert();
                    cardProfileStatement.clearBindings();
                    cardProfileStatement.close();
                    if (insertID == -1) {
                        throw new LdeUncheckedException("Unable to update the database");
                    }
                } catch (GeneralSecurityException | InvalidInput exc) {
                    // An encryption failure drops only this profile from the re-insert; the
                    // remaining profiles are still written.
                    exc.printStackTrace();
                }
            }
        } else {
            allCardPorfiles.close();
        }
        // The session key pass encrypts only the four suk_cl/suk_rp key parts; suk_info, suk_id,
        // idn, atc, hash and card_id are copied unchanged.
        Cursor sukCursor = db.rawQuery("SELECT suk_info, suk_id, suk_cl_umd, suk_cl_md, suk_rp_umd, suk_rp_md, idn, atc, hash, card_id FROM suk_list", null);
        if (sukCursor.moveToFirst()) {
            byte[] sukRpUmd1;
            byte[] sukClUmd1;
            byte[] sukRpMd1;
            byte[] sukClMd1;
            SukRecord sukRecords[] = new SukRecord[sukCursor.getCount()];
            int index = 0;
            do {
                try {
                    byte[] sukInfo = sukCursor.getBlob(sukCursor.getColumnIndex("suk_info"));
                    String sukId = sukCursor.getString(sukCursor.getColumnIndex("suk_id"));
                    // A NULL key part is kept as null and not decrypted, so it can be left unbound
                    // at insert time.
                    if ((sukClUmd1 = sukCursor.getBlob(sukCursor.getColumnIndex("suk_cl_umd"))) != null) {
                        sukClUmd1 = UpgradeCrypto.decrypt(sukClUmd1, upgradeCrypto.deriveKeyFromDeviceId());
                    }
                    sukClMd1 = sukCursor.getBlob(sukCursor.getColumnIndex("suk_cl_md"));
                    if (sukClMd1 != null) {
                        sukClMd1 = UpgradeCrypto.decrypt(sukClMd1, upgradeCrypto.deriveKeyFromDeviceId());
                    }
                    sukRpUmd1 = sukCursor.getBlob(sukCursor.getColumnIndex("suk_rp_umd"));
                    if (sukRpUmd1 != null) {
                        sukRpUmd1 = UpgradeCrypto.decrypt(sukRpUmd1, upgradeCrypto.deriveKeyFromDeviceId());
                    }
                    if ((sukRpMd1 = sukCursor.getBlob(sukCursor.getColumnIndex("suk_rp_md"))) != null) {
                        sukRpMd1 = UpgradeCrypto.decrypt(sukRpMd1, upgradeCrypto.deriveKeyFromDeviceId());
                    }
                    byte[] idn = sukCursor.getBlob(sukCursor.getColumnIndex("idn"));
                    byte[] atc = sukCursor.getBlob(sukCursor.getColumnIndex("atc"));
                    String hash = sukCursor.getString(sukCursor.getColumnIndex("hash"));
                    String cardID = sukCursor.getString(sukCursor.getColumnIndex("card_id"));
                    sukRecords[index] = new SukRecord(sukInfo, sukId, sukClUmd1, sukClMd1, sukRpUmd1, sukRpMd1, idn, atc, hash, cardID);
                    index++;
                } catch (GeneralSecurityException | InvalidInput exc) {
                    exc.printStackTrace();
                    throw new LdeUncheckedException("Unable to read a session key");
                }
            } while (sukCursor.moveToNext());
            sukCursor.close();
            db.delete("suk_list", null, null);
            int filled = index;
            for (index = 0; index < filled; index++) {
                SukRecord record = sukRecords[index];
                try {
                    // The column list matches the SELECT above, so positions 1 to 10 follow
                    // SukRecord's constructor order.
                    SQLiteStatement sukStatement = db.compileStatement("INSERT INTO suk_list ( suk_info , suk_id , suk_cl_umd , suk_cl_md , suk_rp_umd , suk_rp_md , idn , atc , hash , card_id )  VALUES (?,?,?,?,?,?,?,?,?,?);");
                    int sukStatementIndex = 1;
                    sukStatement.bindBlob(sukStatementIndex++, record.sukInfo);
                    sukStatement.bindString(sukStatementIndex++, record.sukId);
                    // Missing session key parts stay unbound (NULL) in their own column
                    if (record.sukClUmd != null) {
                        sukStatement.bindBlob(sukStatementIndex, upgradeCrypto.decryptForUse(record.sukClUmd));
                    }
                    // The position moves on whether or not a part was bound, which keeps columns 3
                    // to 6 aligned; for example, a null sukClUmd leaves position 3 unbound while
                    // sukClMd still binds at 4.
                    sukStatementIndex++;
                    if (record.sukClMd != null) {
                        sukStatement.bindBlob(sukStatementIndex, upgradeCrypto.decryptForUse(record.sukClMd));
                    }
                    sukStatementIndex++;
                    if (record.sukRpUmd != null) {
                        sukStatement.bindBlob(sukStatementIndex, upgradeCrypto.decryptForUse(record.sukRpUmd));
                    }
                    sukStatementIndex++;
                    if (record.sukRpMd != null) {
                        sukStatement.bindBlob(sukStatementIndex, upgradeCrypto.decryptForUse(record.sukRpMd));
                    }
                    sukStatementIndex++;
                    // After the four key parts, binding resumes at position 7 with idn.
                    sukStatement.bindBlob(sukStatementIndex++, record.idn);
                    sukStatement.bindBlob(sukStatementIndex++, record.atc);
                    sukStatement.bindString(sukStatementIndex++, record.hash);
                    sukStatement.bindString(sukStatementIndex++, record.cardId);
                    long insertId = sukStatement.executeInsert();
                    sukStatement.clearBindings();
                    sukStatement.close();
                    if (insertId == -1) {
                        throw new LdeUncheckedException("Unable to update database");
                    }
                } catch (GeneralSecurityException | InvalidInput exc) {
                    // As in the other passes, a failure to encrypt a key part only skips this
                    // session key row.
                    exc.printStackTrace();
                }
            }
        } else {
            // Empty suk_list: nothing is deleted or inserted.
            sukCursor.close();
        }
    }
}
