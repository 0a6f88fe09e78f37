package com.pelvinex.cbp.sdk.data.dao;

import android.content.Context;

import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

public interface SettingsDao {

    /** The selected token, or null when none was ever selected (id -1 after a deselection). */
    TokenKey getSelectedKey();

    boolean saveSelectedKey(TokenKey tokenKey);

    boolean saveMaxTvl(Context context, int count);

    /** -1 when never set. */
    int getMaxTvl();

    void saveCheckStatusPeriod(long period);

    CVMPriority getCvmPriority();

    boolean saveCvmPriority(CVMPriority priority);

    byte[] getDeviceIdBytes();

    void saveDeviceId(byte[] encryptedDeviceId);

    byte[] getPasscode();

    void savePasscode(byte[] passcodeHash);
}
