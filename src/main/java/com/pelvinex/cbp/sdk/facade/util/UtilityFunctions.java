/*
 * Thin wrappers for string and boolean values in one private SharedPreferences file named by
 * PREFERENCES. Reads fall back to null or false when the key is absent. Saves use apply, so the
 * disk write happens asynchronously, but a read right after a save in the same process already
 * sees the new value.
 */
package com.pelvinex.cbp.sdk.facade.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class UtilityFunctions {

    public static final String PREFERENCES = "cbp_sdk_preferences";

    private UtilityFunctions() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String retrieveStringFromPreference(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public static void saveStringInSharedPreference(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean retrieveBooleanFromPreference(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    public static void saveBooleanInSharedPreference(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
