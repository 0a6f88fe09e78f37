/*
 * An SDK event: a category plus typed key/value extras, with getters and putExtra overloads that
 * follow the shape of Android Intent's extra accessors. MWalletEventManager fills events with
 * extras, calls asIntent to send them as local broadcasts, and rebuilds them on the receiving side
 * through fromIntent.
 */
package com.fenlenix.mwalletsdk.events;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

@SuppressWarnings("unused")
public interface MWalletEvent {
    /**
     * MWalletEventManager passes this Intent straight to LocalBroadcastManager, so receivers must
     * register for the category's action string.
     */
    Intent asIntent();

    MWalletEventCategory getEventCategory();

    Bundle getData();

    String getStringExtra(String key);

    int getIntExtra(String key, int defaultValue);

    boolean getBooleanExtra(String key, boolean defaultValue);

    double getDoubleExtra(String key, double defaultValue);

    float getFloatExtra(String key, float defaultValue);

    Parcelable[] getParcelableArrayExtra(String key);

    <T extends Parcelable> T getParcelableExtra(String key);

    String[] getStringArrayExtra(String key);

    int[] getIntArrayExtra(String key);

    boolean[] getBooleanArrayExtra(String key);

    double[] getDoubleArrayExtra(String key);

    float[] getFloatArrayExtra(String key);

    /**
     * MWalletEventManager uses these overloads to attach the event type, the instrument id, the
     * status and error fields under its PARAM_ keys.
     */
    void putExtra(String key, String value);

    void putExtra(String key, int value);

    void putExtra(String key, boolean value);

    void putExtra(String key, double value);

    void putExtra(String key, float value);

    void putExtra(String key, Parcelable value);

    void putExtra(String key, Parcelable[] value);

    void putExtra(String key, String[] value);

    void putExtra(String key, int[] value);

    void putExtra(String key, boolean[] value);

    void putExtra(String key, double[] value);

    void putExtra(String key, float[] value);
}
