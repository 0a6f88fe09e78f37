/*
 * Describes the database table of pending requests, and converts PendingRequest objects to and
 * from its rows. The column list is fixed, and it supplies both the creation query and the column
 * names. PendingRequestValue builds the ContentValues either for a full insert or for an update of
 * the retry state and provider tag only. The cursor reader rebuilds each row through
 * PendingRequest.fromData, parsing the stored text and numeric forms back into their Java types.
 */
package com.fenlenix.mwalletsdk.database.tables;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenlenix.mwalletsdk.database.internal.DBColumn;
import com.fenlenix.mwalletsdk.database.internal.DBColumn.DBColumnType;
import com.fenlenix.mwalletsdk.database.utils.ICursorReader;
import com.fenlenix.mwalletsdk.database.utils.QueryUtils;
import com.fenlenix.mwalletsdk.model.internal.PendingRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.fenlenix.mwalletsdk.database.internal.DBColumn.DBColumnAttribute.PRIMARY_KEY;

public class PendingRequestTable {
	static public final String TABLE_NAME = "PENDING_REQUEST";
	
	private static final DBColumn RequestKeyColumn = DBColumn.buildDBColumn("RequestKey", DBColumnType.TEXT, PRIMARY_KEY);
	private static final DBColumn RequestDataColumn = DBColumn.buildDBColumn("RequestData", DBColumnType.TEXT);
	private static final DBColumn IsSecureColumn = DBColumn.buildDBColumn("IsSecure", DBColumnType.INTEGER);
    /**
     * The timestamp is stored as TEXT, but the reader parses it with Long.parseLong, so it must
     * hold a decimal integer string.
     */
    private static final DBColumn TimestampColumn = DBColumn.buildDBColumn("Timestamp", DBColumnType.TEXT);
	private static final DBColumn TryNumberColumn = DBColumn.buildDBColumn("TryNumber", DBColumnType.INTEGER);
	private static final DBColumn MaxTryNumberColumn = DBColumn.buildDBColumn("MaxTryNumber", DBColumnType.INTEGER);
	/**
	 * Stored as REAL; the reader reads it as a Float and truncates it to whole milliseconds.
	 */
	private static final DBColumn RetryMillisColumn = DBColumn.buildDBColumn("RetryMillis", DBColumnType.REAL);
	private static final DBColumn ProviderTag = DBColumn.buildDBColumn("ProviderTag", DBColumnType.TEXT);

	/**
	 * A fixed-size list, so unlike the card table no column can be registered at runtime.
	 */
	private static List<DBColumn> orderedColumnList = Arrays.asList(
			RequestKeyColumn,
			RequestDataColumn,
			IsSecureColumn,
            TimestampColumn,
			TryNumberColumn,
			MaxTryNumberColumn,
			RetryMillisColumn,
			ProviderTag
	);
	
	public static String getCreationQuery() {
		return QueryUtils.getTableCreationQuery(TABLE_NAME, orderedColumnList);
	}

	public static String[] getColumnNames() {
		return QueryUtils.getColumnNames(orderedColumnList);
	}

	public static String selectionByKey() {
		return RequestKeyColumn.getName() + "=?";
	}

	public static String selectionByTag() {
		return ProviderTag.getName() + "=?";
	}

	public static class PendingRequestValue {
		private ContentValues contentValues;

		private PendingRequestValue() {
			contentValues = new ContentValues();
		}

		/**
		 * Returns null for null input. The request data is stored as the toString of the request's
		 * motif request, and the secure flag is taken from that same object.
		 */
		public static PendingRequestValue create(PendingRequest pendingRequest) {
			if (pendingRequest == null) return null;
			PendingRequestValue pendingRequestValue = new PendingRequestValue();
			pendingRequestValue.contentValues.put(RequestKeyColumn.getName(), pendingRequest.getRequestKey());
			pendingRequestValue.contentValues.put(RequestDataColumn.getName(), pendingRequest.getMotifRequest().toString());
			pendingRequestValue.contentValues.put(IsSecureColumn.getName(), pendingRequest.getMotifRequest().isSecure());
			pendingRequestValue.contentValues.put(TimestampColumn.getName(), pendingRequest.getTimestamp());
			pendingRequestValue.contentValues.put(TryNumberColumn.getName(), pendingRequest.getTryCount());
			pendingRequestValue.contentValues.put(MaxTryNumberColumn.getName(), pendingRequest.getMaxTryCount());
			pendingRequestValue.contentValues.put(RetryMillisColumn.getName(), pendingRequest.getRetryMillis());
			pendingRequestValue.contentValues.put(ProviderTag.getName(), pendingRequest.getProviderTag());
			return pendingRequestValue;
		}

		/**
		 * Writes only the try count, max tries, retry delay and provider tag, so an update with
		 * these values leaves the key, data, secure flag and timestamp as stored.
		 */
		public static PendingRequestValue createForUpdate(PendingRequest pendingRequest) {
			if (pendingRequest == null) return null;
			PendingRequestValue pendingRequestValue = new PendingRequestValue();
			pendingRequestValue.contentValues.put(TryNumberColumn.getName(), pendingRequest.getTryCount());
			pendingRequestValue.contentValues.put(MaxTryNumberColumn.getName(), pendingRequest.getMaxTryCount());
			pendingRequestValue.contentValues.put(RetryMillisColumn.getName(), pendingRequest.getRetryMillis());
			pendingRequestValue.contentValues.put(ProviderTag.getName(), pendingRequest.getProviderTag());
			return pendingRequestValue;
		}

		public ContentValues getContentValues() {
			return contentValues;
		}
	}

	public static ICursorReader<PendingRequest> getCursorReader() {
		return new ICursorReader<PendingRequest>() {
			@Override
			public List<PendingRequest> readCursor(Cursor cursor) {
				List<PendingRequest> pendingRequestList = new ArrayList<>();
				for (Map<String, Object> rowValues : QueryUtils.getDataFromCursor(cursor)) {
					String key = (String) rowValues.get(RequestKeyColumn.getName());
					String data = (String) rowValues.get(RequestDataColumn.getName());
					// Any nonzero stored integer reads as true, and 0 as false.
					Boolean isSecure = (Integer) rowValues.get(IsSecureColumn.getName()) != 0;
					Long timestamp = Long.parseLong((String)rowValues.get(TimestampColumn.getName()));
					int tryCount = (Integer) rowValues.get(TryNumberColumn.getName());
					int maxTryCount = (Integer) rowValues.get(MaxTryNumberColumn.getName());
					// Truncation drops the fraction, for example a stored 1500.7 becomes 1500.
					Long retryMillis = ((Float) rowValues.get(RetryMillisColumn.getName())).longValue();
					String providerTag = (String) rowValues.get(ProviderTag.getName());
					pendingRequestList.add(PendingRequest.fromData(key, data, isSecure, timestamp, tryCount, maxTryCount, retryMillis, providerTag));
				}
				return pendingRequestList;
			}
		};
	}
}
