/*
 * Declares the legacy pending-request table as an ordered column list, from which the creation
 * query and the projection used by PendingRequestCompatDaoImpl are both built. It also supplies a
 * cursor reader that rebuilds PendingRequest objects from rows. The reader converts storage types
 * back to Java ones: an INTEGER flag into a boolean, a TEXT timestamp into a long, and a REAL
 * delay into whole milliseconds.
 */
package com.fenlenix.mwalletsdk.database.compat.tables;

import android.database.Cursor;

import com.fenlenix.mwalletsdk.database.internal.DBColumn;
import com.fenlenix.mwalletsdk.database.utils.ICursorReader;
import com.fenlenix.mwalletsdk.database.utils.QueryUtils;
import com.fenlenix.mwalletsdk.model.internal.PendingRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Table declaration for pending_request table.
 */
public class PendingRequestCompatTable {

    /** Name of the table. */
    public static final String TABLE_NAME = "PENDING_REQUEST";

    /**
     * RequestKey is the primary key, so each request key appears at most once in the table.
     */
    private static DBColumn RequestKeyColumn = DBColumn.buildDBColumn("RequestKey",
            DBColumn.DBColumnType.TEXT, DBColumn.DBColumnAttribute.PRIMARY_KEY);
    private static DBColumn RequestDataColumn = DBColumn.buildDBColumn("RequestData",
            DBColumn.DBColumnType.TEXT);
    private static DBColumn IsSecureColumn = DBColumn.buildDBColumn("IsSecure",
            DBColumn.DBColumnType.INTEGER);
    /**
     * Kept as TEXT although read as a long, so the text must be a decimal number that
     * Long.parseLong accepts.
     */
    private static DBColumn TimestampColumn = DBColumn.buildDBColumn("Timestamp",
            DBColumn.DBColumnType.TEXT);
    private static DBColumn TryNumberColumn = DBColumn.buildDBColumn("TryNumber",
            DBColumn.DBColumnType.INTEGER);
    private static DBColumn MaxTryNumberColumn = DBColumn.buildDBColumn("MaxTryNumber",
            DBColumn.DBColumnType.INTEGER);
    /**
     * Declared REAL; the reader truncates it to whole milliseconds.
     */
    private static DBColumn RetryMillisColumn = DBColumn.buildDBColumn("RetryMillis",
            DBColumn.DBColumnType.REAL);

    /**
     * This order drives both the column order of the created table and the order of the names
     * getColumnNames returns.
     */
    private static List<DBColumn> orderedColumnList = Arrays.asList(
            RequestKeyColumn,
            RequestDataColumn,
            IsSecureColumn,
            TimestampColumn,
            TryNumberColumn,
            MaxTryNumberColumn,
            RetryMillisColumn
    );

    /**
     * Get the create query of the table.
     *
     * @return the create query.
     */
    public static String getCreationQuery() {
        return QueryUtils.getTableCreationQuery(TABLE_NAME, orderedColumnList);
    }

    /**
     * Get the ordered list of column names for easy query building.
     *
     * @return the list of column names.
     */
    public static String[] getColumnNames() {
        return QueryUtils.getColumnNames(orderedColumnList);
    }

    /**
     * Get the cursor reader for table.
     *
     * @return the cursor reader.
     */
    public static ICursorReader<PendingRequest> getCursorReader() {
        // Each call returns a new reader that keeps no state of its own.
        return new ICursorReader<PendingRequest>() {
            @Override
            public List<PendingRequest> readCursor(Cursor cursor) {
                List<PendingRequest> ret = new ArrayList<>();
                List<Map<String, Object>> dataList = QueryUtils.getDataFromCursor(cursor);
                for (Map<String, Object> data : dataList) {
                    String requestKey = (String) data.get(RequestKeyColumn.getName());
                    String requestData = (String) data.get(RequestDataColumn.getName());
                    // Decoded by comparison with zero: 1 gives true and 0 gives false.
                    boolean isDeviceSecure = (Integer) data.get(IsSecureColumn.getName()) != 0;
                    String timestampString = (String) data.get(TimestampColumn.getName());
                    int tryNumber = (Integer) data.get(TryNumberColumn.getName());
                    int maxTryNumber = (Integer) data.get(MaxTryNumberColumn.getName());
                    // Converting Float to long drops the fraction, so a stored 2500.9 becomes 2500
                    // milliseconds.
                    long retryMillis = ((Float) data.get(RetryMillisColumn.getName())).longValue();

                    // The timestamp text is parsed here: "42" becomes 42L, while non-numeric text
                    // throws NumberFormatException and abandons the whole read.
                    ret.add(PendingRequest.fromData(requestKey, requestData, isDeviceSecure,
                            Long.parseLong(timestampString), tryNumber, maxTryNumber, retryMillis, ""));
                }
                // Holds one request per row in cursor order; an empty cursor yields an empty list.
                return ret;
            }
        };
    }
}
