/*
 * Describes the WALLET SQLite table: its five fixed columns, the SQL to create it or add a column,
 * turning cursor rows into Wallet objects, and building ContentValues for inserts and updates.
 * Columns registered at runtime through registerTableColumn are appended to the same static column
 * list, so they appear in the creation query and getColumnNames, are read back as extra
 * properties, and are written when extra properties are requested. All state is static and shared,
 * so registration must happen before getCreationQuery or getColumnNames for a column to be
 * included there.
 */
package com.fenlenix.mwalletsdk.database.tables;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenlenix.mwalletsdk.database.internal.DBColumn;
import com.fenlenix.mwalletsdk.database.utils.ICursorReader;
import com.fenlenix.mwalletsdk.database.utils.QueryUtils;
import com.fenlenix.mwalletsdk.model.ExtProperty;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.model.wallet.WalletStatus;
import com.fenlenix.mwalletsdk.model.wallet.impl.WalletImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WalletTable {

	public static final String TABLE_NAME = "WALLET";
	/**
	 * The primary key of the table; getPrimaryKeyColumnName exposes its name, so at most one
	 * wallet row exists per user id.
	 */
	private static final DBColumn MotifUserId = DBColumn.buildDBColumn("MotifUserId", DBColumn.DBColumnType.TEXT, DBColumn.DBColumnAttribute.PRIMARY_KEY);
	private static final DBColumn MotifWalletId = DBColumn.buildDBColumn("MotifWalletId", DBColumn.DBColumnType.TEXT);
	private static final DBColumn DeviceId = DBColumn.buildDBColumn("DeviceId", DBColumn.DBColumnType.TEXT);
	private static final DBColumn WalletStatusColumn = DBColumn.buildDBColumn("WalletStatus", DBColumn.DBColumnType.TEXT);
	private static final DBColumn EncryptedEnforcingKeyColumn = DBColumn.buildDBColumn("EncryptedEnforcingKey", DBColumn.DBColumnType.TEXT);
    /**
     * Holds only columns added through registerTableColumn, never the five fixed ones; it drives
     * duplicate detection and decides which row values become extra properties or get written from
     * them.
     */
    private final static Set<DBColumn> registeredColumns = new HashSet<>();
	/**
	 * Order here is the column order of CREATE TABLE and of getColumnNames: the fixed columns
	 * first, then registered columns in registration order.
	 */
	private static List<DBColumn> orderedColumnList = new ArrayList<>(
			Arrays.asList(
					MotifUserId,
					MotifWalletId,
					DeviceId,
					WalletStatusColumn,
					EncryptedEnforcingKeyColumn
			)
	);


	/**
	 * Reflects only the columns registered up to this call; a column registered later must be
	 * added with getAddColumnQuery.
	 */
	public static String getCreationQuery () {
		return QueryUtils.getTableCreationQuery(TABLE_NAME, orderedColumnList);
	}

	public static String getAddColumnQuery(DBColumn dbColumn) {
		return QueryUtils.getAddColumnQuery(TABLE_NAME, dbColumn);
	}

    /**
     * Each row map from QueryUtils becomes one WalletImpl; a column missing from the cursor or
     * holding NULL yields null, and the fixed columns must hold TEXT because their values are cast
     * to String.
     */
    public static ICursorReader<Wallet> getCursorReader () {
        return new ICursorReader<Wallet>() {
            @Override
            public List<Wallet> readCursor (Cursor cursor) {
                List<Wallet> wallets = new ArrayList<>();
                for (Map<String, Object> data : QueryUtils.getDataFromCursor(cursor)) {
                    final String motifUserId = (String) data.get(MotifUserId.getName());
                    final String motifWalletId = (String) data.get(MotifWalletId.getName());
                    final String deviceId = (String) data.get(DeviceId.getName());
                    final String walletStatus = (String) data.get(WalletStatusColumn.getName());
                    final String encryptedEnforcingKey = (String) data.get(EncryptedEnforcingKeyColumn.getName());
                    // Extra properties come from the same row map, so the cursor must include the
                    // registered columns for them to be filled.
                    final Map<String, ExtProperty> extraProperties = getExtraProperties(data);
                    wallets.add(new WalletImpl(
                            motifUserId,
                            motifWalletId,
                            deviceId,
                            WalletStatus.fromString(walletStatus),
                            encryptedEnforcingKey,
                            extraProperties
                    ));
                }
                return wallets;
            }
        };
    }

    /**
     * Registration adds the column to both collections; for example, registering one column after
     * startup makes getColumnNames return six names and getCreationQuery define six columns.
     */
    public static void registerTableColumn(DBColumn newCol) {
        // Duplicates are judged by the set's equality of DBColumn values; a second registration
        // throws and leaves both collections unchanged.
        if (registeredColumns.contains(newCol)) {
            throw new RuntimeException("column with same name has already defined");
        }

        registeredColumns.add(newCol);
        orderedColumnList.add(newCol);
    }

    /**
     * Builds one ExtProperty per registered column, with the Java type taken from the column's
     * declared type, and keys the result by property name; columns for which no property is built
     * are left out.
     */
    private static Map<String, ExtProperty> getExtraProperties (Map<String, Object> data) {
        Map<String, ExtProperty> extraProperties = new HashMap<>();
        for (DBColumn column : registeredColumns) {
            Class javaType = column.getType().asJavaType();
            ExtProperty property = ExtProperty.buildByDBColumnAndValues(column, data.get(column.getName()), javaType);
            if (property == null) {
                continue;
            }

            extraProperties.put(property.getName(), property);
        }

        return extraProperties;
    }

	public static String[] getColumnNames() {
		return QueryUtils.getColumnNames(orderedColumnList);
	}

	/**
	 * Fills only the five fixed columns; the status is stored as its toString text and read back
	 * through WalletStatus.fromString, so walletStatus must be non-null.
	 */
	public static ContentValues getContentValues(
			String motifUserId,
			String motifWalletId,
			String deviceId,
			WalletStatus walletStatus,
			String encryptedEnforcingKey
	)
	{
		final ContentValues contentValues = new ContentValues();
		contentValues.put(MotifUserId.getName(), motifUserId);
		contentValues.put(MotifWalletId.getName(), motifWalletId);
		contentValues.put(DeviceId.getName(), deviceId);
		contentValues.put(WalletStatusColumn.getName(), walletStatus.toString());
		contentValues.put(EncryptedEnforcingKeyColumn.getName(), encryptedEnforcingKey);
		return contentValues;
	}

    /**
     * With includeExtraProps false only the fixed columns are written, leaving registered columns
     * untouched in an update; with true, each registered column that has a matching extra property
     * on the wallet is added.
     */
    public static ContentValues getContentValues(Wallet wallet, boolean includeExtraProps) {
        final ContentValues cv = getContentValues(
                wallet.getMotifUserId(),
                wallet.getMotifWalletId(),
                wallet.getDeviceId(),
                wallet.getWalletStatus(),
                wallet.getEncryptedEnforcingKey()
        );
        if (includeExtraProps) {
            QueryUtils.addToContentValues(wallet, cv, registeredColumns);
        }

        return cv;
    }

	/**
	 * Values for an update that changes only the status column.
	 */
	public static ContentValues updateValuesForWalletStatus(WalletStatus walletStatus) {
		final ContentValues contentValues = new ContentValues();
		contentValues.put(WalletStatusColumn.getName(), walletStatus.toString());
		return contentValues;
	}

	public static String getPrimaryKeyColumnName() {
		return MotifUserId.getName();
	}

    /**
     * Collects values for a partial update one column at a time; the generic adders take any
     * caller-supplied column name, and getContentValues returns the internal instance itself, so
     * later add calls still change it.
     */
    public static class WalletContentValues {
        private ContentValues contentValues = new ContentValues();

        public void addWalletStatus (WalletStatus status) {
            contentValues.put(WalletStatusColumn.getName(), status.toString());
        }

        public void addEncryptedEnforcingKey (String key) {
            contentValues.put(EncryptedEnforcingKeyColumn.getName(), key);
        }

        public void addStringValue(String columnName, String value) {
            this.contentValues.put(columnName, value);
        }

        public void addIntegerValue(String columnName, Integer value) {
            this.contentValues.put(columnName, value);
        }

        public void addDoubleValue(String columnName, Double value) {
            this.contentValues.put(columnName, value);
        }

        public void addFloatValue(String columnName, Float value) {
            this.contentValues.put(columnName, value);
        }

        public void addBytesValue(String columnName, byte[] value) {
            this.contentValues.put(columnName, value);
        }



        public ContentValues getContentValues() {
            return contentValues;
        }
    }
}
