package com.mellelix.CBMobile.firebase;

import android.os.Bundle;

import java.util.Map;

/**
 * Turns a push message's data map into the Bundle the wallet SDK's notifications are built from.
 */
public class BundleUtils {

    public static Bundle fromMap(Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}
