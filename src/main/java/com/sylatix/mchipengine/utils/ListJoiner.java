/*
 * Joins the String.valueOf forms of a collection's items; an empty collection yields an empty
 * string.
 */
package com.sylatix.mchipengine.utils;

import java.util.Collection;

public final class ListJoiner {

    private ListJoiner() {
    }

    public static String join(Collection<?> items, String separator) {
        StringBuilder out = new StringBuilder();
        for (Object item : items) {
            // The separator goes in only once the output is non-empty, e.g. [A, B] with "-" gives
            // "A-B".
            if (out.length() > 0) {
                out.append(separator);
            }
            out.append(item);
        }
        return out.toString();
    }
}
