/*
 * Converts all rows of a cursor into a typed list.
 */
package com.fenlenix.mwalletsdk.database.utils;

import android.database.Cursor;

import java.util.List;

public interface ICursorReader <T> {
    List<T> readCursor (Cursor cursor);
}
