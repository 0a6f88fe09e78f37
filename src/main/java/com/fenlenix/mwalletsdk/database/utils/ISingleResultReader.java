/*
 * Converts a cursor into one typed result object.
 */
package com.fenlenix.mwalletsdk.database.utils;

import android.database.Cursor;

public interface ISingleResultReader <T> {
    T readCursor (Cursor cursor);
}
