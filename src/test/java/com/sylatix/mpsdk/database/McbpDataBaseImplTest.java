/*
 * Exercises McbpDataBaseImpl on a Robolectric application: open() builds the store with AES-GCM
 * and HMAC storage crypto and with a security-incident service that records each reported source.
 * Tests save card profiles, states, credentials, logs, mobile keys, the remote management address
 * and wallet data through the McbpDataBase interface, then read them back, wipe them and check
 * that no incident was reported. raw() reads a column straight from SQLite past the store, which
 * lets a test see the stored form; the tampering test writes checksums through the writable
 * database the same way.
 */
package com.sylatix.mpsdk.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus.Status;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.database.TransactionCredentialInfo;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;
import com.sylatix.mpsdk.database.storage.DatabaseHolder;
import com.sylatix.mpsdk.database.storage.WalletDataResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The library's local store through McbpDataBaseImpl, with the storage crypto it is given. */
@RunWith(RobolectricTestRunner.class)
public class McbpDataBaseImplTest {

    /**
     * Sources passed to reportSecurityIncident, in order; an empty list means no checksum check
     * failed.
     */
    private final List<String> incidents = new ArrayList<>();

    /**
     * Each call makes a TestCrypto with a fresh random key, and maxLogs caps how many transaction
     * logs are kept, as the test with a cap of 2 shows.
     */
    private McbpDataBase open(int maxLogs) {
        return new McbpDataBaseImpl().withDatabaseCrypto(new TestCrypto()).withMaxTransactionLogsCount(maxLogs)
                .usingOptionalSecurityIncidentService(new SecurityIncidentService() {
                    @Override
                    public boolean isEnabled() {
                        return true;
                    }

                    @Override
                    public void reportSecurityIncident(String source) {
                        incidents.add(source);
                    }
                }).initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Opens the same SQLite file the store uses through DatabaseHolder and returns the first
     * column of the first row, so the query must match at least one row.
     */
    private static byte[] raw(String query) {
        Cursor cursor = DatabaseHolder.getInstance(RuntimeEnvironment.getApplication())
                .getReadableDatabase().rawQuery(query, null);
        cursor.moveToFirst();
        byte[] blob = cursor.getBlob(0);
        cursor.close();
        return blob;
    }

    @Test
    public void storesReadsAndDeletesACardsProfileCredentialsAndLogs() throws Exception {
        McbpDataBase db = open(10);
        byte[] profile = "{\"pan\":\"5413339000001513\"}".getBytes();
        // Passes a clone so that whatever the store does with the array it receives, profile keeps
        // the original bytes for the comparisons below.
        db.saveCardProfile("C1", profile.clone(), "2.0");
        db.saveCardProfile("C2", "{\"pan\":\"5413\"}".getBytes(), "2.0");
        db.saveCardStateByCardId("C1", CardState.ACTIVATED.getValue());
        // K1 has ATC 1 and K2 has ATC 2; both start UNUSED_ACTIVE with serialized bytes suk-K1 and
        // suk-K2.
        db.wipeOldAndSaveNewTransactionCredentialsForCardId("C1", null, "1",
                Arrays.asList(credential("K1", 1), credential("K2", 2)));
        // The 1 selects K1, the credential with ATC 1, as the status check on K1 below confirms.
        db.updateTransactionCredentialStatusForCardId("C1", 1, Status.USED_FOR_CONTACTLESS.getValue(), "T2");
        db.saveTransactionLogForCardId("C1", "TX1", "1", "100", "log-1".getBytes());

        assertEquals(Arrays.asList("C1", "C2"), db.getAllCardIds());
        assertArrayEquals(profile, db.getCardProfileByCardId("C1"));
        // The blob in card_profiles_lists differs from the plaintext, so the profile went through
        // encryptDataForStorage before being written.
        assertFalse(Arrays.equals(profile, raw("SELECT profile_data FROM card_profiles_lists WHERE card_id = 'C1'")));
        assertEquals("2.0", db.getCardProfileVersionByCardId("C1"));
        // Saving C2 again replaces its version 2.0 with 2.1.
        db.saveCardProfile("C2", "{\"pan\":\"5413\"}".getBytes(), "2.1");
        assertEquals("2.1", db.getCardProfileVersionByCardId("C2"));
        assertEquals(CardState.ACTIVATED.getValue(), db.getCardStateByCardId("C1"));
        assertEquals(Arrays.asList("K1", "K2"), db.getTransactionCredentialIdsForCardId("C1"));
        assertArrayEquals("suk-K2".getBytes(), db.getTransactionCredentialForCardId("C1", "K2"));
        assertEquals(Status.USED_FOR_CONTACTLESS.getValue(), db.getTransactionCredentialStatusForCardId("C1", "K1"));
        // K1 is now used, so K2 is the first credential still UNUSED_ACTIVE.
        assertEquals("K2", db.getFirstTransactionCredentialIdForCardIdWithStatus("C1", Status.UNUSED_ACTIVE.getValue()));
        // The store assigns log ids, so the test reads one back instead of assuming a value.
        int logId = db.getTransactionLogIdsForCardId("C1").get(0);
        assertArrayEquals("log-1".getBytes(), db.getTransactionLogByIdForCardId("C1", logId));

        // Wipes the profile, then credentials and logs in separate calls; C2 must survive all
        // three.
        db.wipeCardProfileAndRelatedData("C1");
        db.wipeTransactionCredentialsForCardId("C1");
        db.wipeTransactionLogsForCardId("C1");
        assertEquals(Arrays.asList("C2"), db.getAllCardIds());
        assertNull(db.getCardProfileByCardId("C1"));
        assertTrue(db.getTransactionCredentialIdsForCardId("C1").isEmpty());
        assertTrue(db.getTransactionLogIdsForCardId("C1").isEmpty());
        // No row failed its checksum during any of these reads.
        assertTrue(incidents.toString(), incidents.isEmpty());
    }

    @Test
    public void storesMobileKeysAddressAndWalletDataUntilWiped() {
        McbpDataBase db = open(10);
        // Three key types under the one key set id KS1, each wrapped as RMKekEncryptedData.
        for (String type : new String[]{"DEK_KEY", "MAC_KEY", "TRANSPORT_KEY"}) {
            db.saveEncryptedMobileKey("KS1", type, new RMKekEncryptedData(("key-" + type).getBytes()));
        }
        // A loopback address on port 9; it is only stored and read back, never contacted.
        db.saveRemoteManagementUrl("http://127.0.0.1:9/rm");
        db.saveWalletData(new WalletDataResult(null, "1", "wallet".getBytes()));
        // Wallet-wide data and data for card C1 are kept apart, as version 1 and version 2.
        db.saveWalletDataForCardId("C1", new WalletDataResult(null, "2", "card".getBytes()));

        assertEquals("KS1", db.getMobileKeySetId());
        assertEquals(3, db.getMobileKeyTypesInKeySet("KS1").size());
        assertArrayEquals("key-MAC_KEY".getBytes(), db.getEncryptedMobileKey("KS1", "MAC_KEY").getEncryptedData());
        assertEquals("http://127.0.0.1:9/rm", db.getRemoteManagementUrl());
        WalletData card = db.getWalletDataForCardId("C1");
        assertEquals("2", card.getVersion());
        assertArrayEquals("card".getBytes(), card.getData());
        assertArrayEquals("wallet".getBytes(), db.getWalletData().getData());
        assertTrue(incidents.toString(), incidents.isEmpty());

        // A single wipeAllData clears the keys, the address and the per-card wallet data.
        db.wipeAllData();
        assertNull(db.getMobileKeySetId());
        assertNull(db.getRemoteManagementUrl());
        assertNull(db.getWalletDataForCardId("C1"));
    }

    @Test
    public void fullLogReplacesTheOldestEntry() {
        // Room for two logs, so the third save has to push out the first.
        McbpDataBase db = open(2);
        db.saveTransactionLogForCardId("C1", "TX1", "1", "100", "first".getBytes());
        db.saveTransactionLogForCardId("C1", "TX2", "1", "200", "second".getBytes());
        db.saveTransactionLogForCardId("C1", "TX3", "1", "300", "third".getBytes());
        // Ids come back newest first: index 0 is the third log, index 1 the second, and the first
        // is gone.
        List<Integer> ids = db.getTransactionLogIdsForCardId("C1");
        assertEquals(2, ids.size());
        assertArrayEquals("third".getBytes(), db.getTransactionLogByIdForCardId("C1", ids.get(0)));
        assertArrayEquals("second".getBytes(), db.getTransactionLogByIdForCardId("C1", ids.get(1)));
    }

    @Test
    public void tamperedRowIsReportedYetStillRead() {
        McbpDataBase db = open(10);
        db.saveRemoteManagementUrl("http://127.0.0.1:9/rm");
        // Writes a one-byte zero checksum over every row of environment_data_container behind the
        // store's back, so it no longer matches the 32-byte HMAC.
        DatabaseHolder.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("UPDATE environment_data_container SET checksum = x'00'");
        // The read still returns the address, and exactly one incident names EnvironmentDataTable.
        assertEquals("http://127.0.0.1:9/rm", db.getRemoteManagementUrl());
        assertEquals(Arrays.asList("EnvironmentDataTable"), incidents);
    }

    /**
     * Every credential belongs to C1 and starts UNUSED_ACTIVE; its timestamp is T plus the ATC and
     * its bytes are suk- plus the id.
     */
    private static TransactionCredentialInfo credential(String id, int atc) {
        return new TransactionCredentialInfo() {
            public String getCardId() {
                return "C1";
            }

            public String getTransactionCredentialId() {
                return id;
            }

            public int getTransactionCredentialStatus() {
                return Status.UNUSED_ACTIVE.getValue();
            }

            public int getAtc() {
                return atc;
            }

            public String getTimeStamp() {
                return "T" + atc;
            }

            public byte[] getSerializedTransactionCredential() {
                return ("suk-" + id).getBytes();
            }
        };
    }

    /** Storage crypto for the test: AES-GCM with a random IV in front, HMAC-SHA256 checksums. */
    private static final class TestCrypto implements DatabaseCrypto {
        /**
         * One random 16-byte AES key per instance, reused as the HMAC key, so encryption and
         * checksums both depend on it.
         */
        private final SecretKeySpec key = new SecretKeySpec(new SecureRandom().generateSeed(16), "AES");

        @Override
        public DstDekEncryptedData encryptDataForStorage(byte[] plainData) throws GeneralSecurityException {
            // A fresh 12-byte IV on each call, stored in front of the ciphertext.
            byte[] iv = new SecureRandom().generateSeed(12);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            // GCM output is the ciphertext plus a 16-byte tag, so 12 + n + 16 fills the buffer
            // exactly: the 5 bytes of log-1 become 33 stored bytes.
            return new DstDekEncryptedData(ByteBuffer.allocate(12 + plainData.length + 16).put(iv)
                    .put(cipher.doFinal(plainData)).array());
        }

        @Override
        public byte[] unencryptStoredDataForUse(DstDekEncryptedData data) throws GeneralSecurityException {
            byte[] stored = data.getEncryptedData();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV comes from the first 12 stored bytes and the rest is ciphertext and tag; a
            // changed byte or a different key makes doFinal throw.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, stored, 0, 12));
            return cipher.doFinal(stored, 12, stored.length - 12);
        }

        @Override
        public byte[] generateMac(byte[] data) throws GeneralSecurityException {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getEncoded(), "HmacSHA256"));
            return mac.doFinal(data);
        }

        @Override
        public byte[] generateMac(byte[] macKeyId, byte[] data) throws GeneralSecurityException {
            // The key id is ignored, so every MAC uses the instance key.
            return generateMac(data);
        }

        @Override
        public boolean isMacValid(byte[] data, byte[] mac) throws GeneralSecurityException {
            // Recomputes the HMAC and compares it with the stored one; a one-byte checksum can
            // never equal the 32-byte HMAC.
            return MessageDigest.isEqual(generateMac(data), mac);
        }
    }
}
