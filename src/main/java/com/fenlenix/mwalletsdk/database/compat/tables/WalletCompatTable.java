/*
 * Describes the legacy WALLET table layout and turns its rows into Wallet objects. One ordered
 * column list drives both the CREATE statement and the column-name array. The cursor reader turns
 * each row map from QueryUtils into a WalletImpl. While reading, it decrypts the enforcing key
 * stored under the old keystore alias and re-encrypts it through CryptoService, and it carries
 * five of the other columns over as extra properties under their own keys. The static methods
 * share only constant state, so they can be called in any order.
 */
package com.fenlenix.mwalletsdk.database.compat.tables;

import android.database.Cursor;

import com.fenlenix.mwalletsdk.database.internal.DBColumn;
import com.fenlenix.mwalletsdk.database.utils.ICursorReader;
import com.fenlenix.mwalletsdk.database.utils.QueryUtils;
import com.fenlenix.mwalletsdk.model.ExtProperty;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.model.wallet.WalletStatus;
import com.fenlenix.mwalletsdk.model.wallet.impl.WalletImpl;
import com.fenlenix.mwalletsdk.security.CryptoService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Repository table for wallet model objects.
 */
public class WalletCompatTable {

    // ================================================================================================================
    // CLASS CONSTANTS
    // ================================================================================================================

    /** TABLE NAME **/
    public static final String TABLE_NAME = "WALLET";

    /**
     * OLD keystore alias
     */
    private static final String V1_KEYSTORE_KEY_ALIAS = "bala";

    // ================================================================================================================
    // STATIC VARS
    // ================================================================================================================

    private static final DBColumn MotifUserId = DBColumn.buildDBColumn("MotifUserId", DBColumn.DBColumnType.TEXT, DBColumn.DBColumnAttribute.PRIMARY_KEY);
    private static final DBColumn MotifWalletId = DBColumn.buildDBColumn("MotifWalletId", DBColumn.DBColumnType.TEXT);
    private static final DBColumn DeviceId = DBColumn.buildDBColumn("DeviceId", DBColumn.DBColumnType.TEXT);
    private static final DBColumn WalletStatusColumn = DBColumn.buildDBColumn("WalletStatus", DBColumn.DBColumnType.TEXT);

    private static final DBColumn IsVisaEnrolled = DBColumn.buildDBColumn("IsVisaEnrolled", DBColumn.DBColumnType.INTEGER);
    private static final DBColumn mcGCMId = DBColumn.buildDBColumn("mcGCMId", DBColumn.DBColumnType.TEXT);

    private static final DBColumn IsCardOnFileEnrolled = DBColumn.buildDBColumn("IsCardOnfileEnrolled", DBColumn.DBColumnType.INTEGER);

    private static final DBColumn PaymentAppInstanceId = DBColumn.buildDBColumn("PaymentAppInstanceId", DBColumn.DBColumnType.TEXT);
    private static final DBColumn McPaymentAppProviderId = DBColumn.buildDBColumn("McPaymentAppProviderId", DBColumn.DBColumnType.TEXT);
    private static final DBColumn UserEmail = DBColumn.buildDBColumn("UserEmail", DBColumn.DBColumnType.TEXT);

    // secure storage stuff
    private static final DBColumn EncryptedMobilePinColumn = DBColumn.buildDBColumn("EncryptedMobilePin", DBColumn.DBColumnType.TEXT);
    private static final DBColumn EncryptedEnforcingKeyColumn = DBColumn.buildDBColumn("EncryptedEnforcingKey", DBColumn.DBColumnType.TEXT);

    /**
     * Both getCreationQuery and getColumnNames use this list, so adding or reordering a column
     * here changes the table definition and the names array together. MotifUserId is the only
     * column marked as primary key.
     */
    private static List<DBColumn> orderedColumnList = Arrays.asList(
            MotifUserId, MotifWalletId, DeviceId,
            WalletStatusColumn,
            IsVisaEnrolled, mcGCMId,
            IsCardOnFileEnrolled,
            PaymentAppInstanceId, McPaymentAppProviderId, UserEmail,
            EncryptedMobilePinColumn, EncryptedEnforcingKeyColumn);

    // ================================================================================================================
    // STATIC METHODS
    // ================================================================================================================

    /**
     * Create the Creation Query for the table.
     *
     * @return the full creation query, including table name and columns definition
     */
    public static String getCreationQuery() {
        return QueryUtils.getTableCreationQuery(TABLE_NAME, orderedColumnList);
    }

    /**
     * Get an instance of the cursor reader.
     *
     * @return instance of the cursor reader that returns Wallet instances.
     */
    public static ICursorReader<Wallet> getCursorReader() {
        // Each call returns a new, stateless reader. It consumes whatever rows QueryUtils extracts
        // from the cursor and returns an empty list when there are none.
        return new ICursorReader<Wallet>() {
            @Override
            public List<Wallet> readCursor(Cursor cursor) {
                List<Wallet> list = new ArrayList<>();

                List<Map<String, Object>> dataFromCursor = QueryUtils.getDataFromCursor(cursor);
                for (Map<String, Object> map : dataFromCursor) {
                    // Values are looked up by each column's declared name, so these keys must
                    // match the names passed to buildDBColumn above.
                    String motifUserId = (String) map.get(MotifUserId.getName());
                    String motifWalletId = (String) map.get(MotifWalletId.getName());
                    String deviceId = (String) map.get(DeviceId.getName());
                    String walletStatus = (String) map.get(WalletStatusColumn.getName());

                    int isCardOnFileEnrolledInt = (int) map.get(IsCardOnFileEnrolled.getName());

                    String compatEncryptedEnforcingKey = (String) map.get(EncryptedEnforcingKeyColumn.getName());
                    // The stored key is converted on every read: decrypted with the old alias and
                    // then encrypted again. The Wallet therefore receives the key in the current
                    // CryptoService form, not the legacy ciphertext.
                    String encryptedEnforcingKey = decryptAndEncryptCompat(compatEncryptedEnforcingKey);

                    // The status text goes through WalletStatus.fromString, and a fresh
                    // extra-property map is built for each row.
                    Wallet wallet = new WalletImpl(motifUserId, motifWalletId, deviceId,
                            WalletStatus.fromString(walletStatus),
                            encryptedEnforcingKey,
                            getCompatExtraProperties(map));

                    list.add(wallet);
                }

                return list;
            }
        };
    }

    /**
     * Gets the column names for this table.
     *
     * @return an array of String containing all the column names
     */
    public static String[] getColumnNames() {
        return QueryUtils.getColumnNames(orderedColumnList);
    }

    /**
     * Builds a new map per row. Three keys and ExtProperty names differ from their column names:
     * mcGCMId becomes MC_GCMId, PaymentAppInstanceId becomes MC_PaymentAppInstanceId and
     * McPaymentAppProviderId becomes MC_PaymentAppProviderId. Lookups by property name must use
     * these keys.
     */
    private static Map<String, ExtProperty> getCompatExtraProperties(Map<String, Object> map) {
        Map<String, ExtProperty> extraProperties = new HashMap<>();
        // IsVisaEnrolled is the only entry typed Integer. The row value is cast, so the cursor
        // data must hold an Integer or null for this column.
        extraProperties.put("IsVisaEnrolled", new ExtProperty<>("IsVisaEnrolled", Integer.class, (Integer) map.get(IsVisaEnrolled.getName())));
        extraProperties.put("MC_GCMId", new ExtProperty<>("MC_GCMId", String.class, (String) map.get(mcGCMId.getName())));
        extraProperties.put("MC_PaymentAppInstanceId", new ExtProperty<>("MC_PaymentAppInstanceId", String.class, (String) map.get(PaymentAppInstanceId.getName())));
        extraProperties.put("MC_PaymentAppProviderId", new ExtProperty<>("MC_PaymentAppProviderId", String.class, (String) map.get(McPaymentAppProviderId.getName())));
        extraProperties.put("userEmail", new ExtProperty<>("userEmail", String.class, (String) map.get(UserEmail.getName())));
        return extraProperties;
    }

    /**
     * Two-step conversion: decryptData with the legacy alias yields the plain key, then
     * encryptStringData, called without an alias, produces the value handed back to the reader.
     * Both calls go through the same CryptoService singleton.
     */
    private static String decryptAndEncryptCompat(String compatEncryptedEnforcingKey) {
        String decryptedCompatEncryptedEnforcingKey = CryptoService.getInstance().decryptData(compatEncryptedEnforcingKey, V1_KEYSTORE_KEY_ALIAS);
        return CryptoService.getInstance().encryptStringData(decryptedCompatEncryptedEnforcingKey);
    }

}
