/*
 * Stateless helpers shared by table classes: build CREATE TABLE and ALTER TABLE ADD COLUMN
 * statements from DBColumn definitions, turn every cursor row into a column-name map, list column
 * names in order, and copy an object's extra properties into ContentValues by registered column.
 */
package com.fenlenix.mwalletsdk.database.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.fenlenix.mwalletsdk.database.internal.DBColumn;
import com.fenlenix.mwalletsdk.model.ExtProperty;
import com.fenlenix.mwalletsdk.model.ExtPropertyType;
import com.fenlenix.mwalletsdk.model.ExtensibleObject;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryUtils {

	/**
	 * For table WALLET with definitions A and B the result is "CREATE TABLE WALLET(A, B);"; an
	 * empty list gives "CREATE TABLE WALLET();".
	 */
	public static String getTableCreationQuery (String tableName, List<DBColumn> orderedColumnList) {
		final StringBuilder creationQueryBuilder = new StringBuilder("CREATE TABLE " + tableName + "(");
		List<String> columnDefinitions = new ArrayList<>();
		for (DBColumn column : orderedColumnList) {
			columnDefinitions.add(column.getDefinition());
		}

		creationQueryBuilder.append(TextUtils.join(", ", columnDefinitions));
		creationQueryBuilder.append(");");
		return creationQueryBuilder.toString();
	}


	/**
	 * For table WALLET and definition D the result is "ALTER TABLE WALLET ADD COLUMN D;".
	 */
	public static String getAddColumnQuery (String tableName, DBColumn dbColumn) {
		return "ALTER TABLE " + tableName + " ADD COLUMN " + dbColumn.getDefinition() + ";";
	}

	/**
	 * Rewinds to the first row whatever the prior position and leaves the cursor after the last
	 * row; an empty cursor yields an empty list.
	 */
	public static List<Map<String, Object>> getDataFromCursor (Cursor cursor) {
		List<Map<String, Object>> resultList = new ArrayList<>();
		cursor.moveToFirst();
		while( ! cursor.isAfterLast()) {
			Map<String, Object> rowData = new HashMap<>();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				String columnName = cursor.getColumnName(i);
				int columnType = cursor.getType(i);
				// NULL fields match no case and are not stored, so a lookup for them returns null
				// just like an absent column; integers are read as int and real values as float.
				switch (columnType) {
					case Cursor.FIELD_TYPE_INTEGER:
						rowData.put(columnName, cursor.getInt(i));
						break;
					case Cursor.FIELD_TYPE_STRING:
						rowData.put(columnName, cursor.getString(i));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						rowData.put(columnName, cursor.getFloat(i));
						break;
					case Cursor.FIELD_TYPE_BLOB:
						rowData.put(columnName, cursor.getBlob(i));
						break;
				}
			}
			resultList.add(rowData);
			cursor.moveToNext();
		}

		return resultList;
	}
	
	/**
	 * Names keep list order, so they line up with the column order used in getTableCreationQuery.
	 */
	public static String[] getColumnNames(List<DBColumn> orderedColumnList) {
        String[] columnNames = new String[orderedColumnList.size()];
        for (int i = 0; i < orderedColumnList.size(); i++) {
            columnNames[i] = orderedColumnList.get(i).getName();
        }

        return columnNames;
	}


    /**
     * For each registered column, looks up the extra property with the same name; columns without
     * a property are skipped and so left out of the values.
     */
    public static void addToContentValues(ExtensibleObject extensibleObject, ContentValues contentValues, Set<DBColumn> registeredColums) {


        for (DBColumn col: registeredColums) {

            final String colName = col.getName();
            final ExtProperty prop = extensibleObject.getExtraProperty(col.getName());
            if (prop == null) {
                continue;
            }
            // The value's cast and ContentValues overload are chosen from the property's own type,
            // so the value object must match it or the cast throws.
            final ExtPropertyType propertyType = prop.getType();
			//TODO: doesn't use type from DBColumn as source of truth, refactor
            switch (propertyType) {
                case STRING:
                    contentValues.put(
                            colName,
                            (String) prop.getValue()
                    );
                    break;
                case INTEGER:
                    contentValues.put(
                            colName,
                            (Integer) prop.getValue()
                    );
                    break;
                case DOUBLE:
                    contentValues.put(
                            colName,
                            (Double) prop.getValue()
                    );
                    break;
                case FLOAT:
                    contentValues.put(
                            colName,
                            (Float) prop.getValue()
                    );
                    break;
                case LONG:
                    contentValues.put(
                            colName,
                            (Long) prop.getValue()
                    );
                    break;
                // Any other property type, such as one with no case above, stops the whole copy
                // with an exception.
                default:
                    throw new InvalidParameterException("invalid property type " + propertyType);
            }
        }
    }
}
