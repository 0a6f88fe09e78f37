/*
 * Gives each table its open helper, storage crypto and incident service taken from a
 * DatabaseAccess, plus helpers to encrypt, decrypt and MAC row data. Crypto failures become an
 * unchecked LdeUncheckedException in the encrypt, decrypt and checksum helpers, while a failing
 * MAC check is just a mismatch. Subclasses call hasChecksumMismatch per row and
 * reportSecurityIncident once it returns true.
 */
package com.sylatix.mpsdk.database.storage;

import android.database.sqlite.SQLiteOpenHelper;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.database.model.DatabaseAccess;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;

/**
 * Base of the tables: storage encryption, row checksums and the integrity incidents.
 */
public class TableBase {

    /** Used when no incident service is given: the integrity checks are off. */
    private static final SecurityIncidentService CHECKS_OFF = new SecurityIncidentService() {
        // Returning false makes the tables' checkIntegrity methods log and return before reading
        // any row.
        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public void reportSecurityIncident(String source) {
        }
    };

    public final DatabaseAccess databaseAccess;
    public final SQLiteOpenHelper openHelper;
    public final DatabaseCrypto databaseCrypto;
    public final SecurityIncidentService incidentHandler;
    public final LogUtils log = LogUtils.getInstance("DATABASE");

    public TableBase(DatabaseAccess databaseAccess) {
        this.databaseAccess = databaseAccess;
        // The DatabaseHolder is kept as the plain SQLiteOpenHelper the tables query through.
        this.openHelper = databaseAccess.databaseHolder;
        this.databaseCrypto = databaseAccess.databaseCrypto;
        this.incidentHandler = databaseAccess.securityIncidentService != null
                ? databaseAccess.securityIncidentService : CHECKS_OFF;
    }

    /** Null stays null, so that a missing value can be stored as NULL. */
    public final DstDekEncryptedData encrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return databaseCrypto.encryptDataForStorage(data);
        } catch (GeneralSecurityException e) {
            throw new LdeUncheckedException("Unable to encrypt for storage: " + e.getMessage());
        }
    }

    public final byte[] decrypt(DstDekEncryptedData data) {
        // A null wrapper or a wrapper without data gives null, so a NULL column reads back as
        // null.
        if (data == null || data.getEncryptedData() == null) {
            return null;
        }
        try {
            return databaseCrypto.unencryptStoredDataForUse(data);
        } catch (GeneralSecurityException e) {
            throw new LdeUncheckedException("Unable to decrypt stored data: " + e.getMessage());
        }
    }

    /** The MAC stored with a row, over its fields joined as text. */
    public final byte[] computeChecksum(String rowText) {
        try {
            // Uses the one-argument generateMac, unlike the rollovers, which pass the new MAC key
            // explicitly.
            return databaseCrypto.generateMac(rowText.getBytes());
        } catch (GeneralSecurityException e) {
            throw new LdeUncheckedException("Unable to compute the checksum: " + e.getMessage());
        }
    }

    /** True when the stored checksum is not the MAC of the row's data. */
    public final boolean hasChecksumMismatch(String tableName, byte[] checksum, byte[] rowData) {
        boolean valid;
        try {
            // A missing checksum counts as a mismatch before any crypto runs: null gives valid
            // false, one error log, and true.
            valid = checksum != null && databaseCrypto.isMacValid(rowData, checksum);
        } catch (GeneralSecurityException e) {
            // A MAC check that throws is treated like a wrong checksum rather than passed on.
            valid = false;
        }
        if (!valid) {
            log.errorLog(tableName + " | checksum mismatch");
        }
        return !valid;
    }

    public final void reportSecurityIncident() {
        // The source is the runtime class's simple name, so a MobileKeyTable reports as
        // MobileKeyTable.
        incidentHandler.reportSecurityIncident(getClass().getSimpleName());
    }
}
