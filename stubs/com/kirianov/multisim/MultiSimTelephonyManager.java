// Stand-in for the unserved multi-SIM reader com.kirianov.multisim (used below API 26 only).
package com.kirianov.multisim;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the SIM through the platform's TelephonyManager, one slot for the phone's SIM (the
 * platform has no public per-slot reads below API 26). A given receiver is called on the main
 * thread once the slots are read.
 */
public class MultiSimTelephonyManager {

    private final List<Slot> slots = new ArrayList<>();

    public MultiSimTelephonyManager(Context context) {
        this(context, null);
    }

    public MultiSimTelephonyManager(final Context context, final BroadcastReceiver receiver) {
        slots.add(new Slot((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)));
        if (receiver != null) {
            new Handler(Looper.getMainLooper()).post(() -> receiver.onReceive(context, new Intent()));
        }
    }

    public int sizeSlots() {
        return slots.size();
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    /** One SIM slot's values; those that need READ_PHONE_STATE are null without it. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static class Slot {
        private final TelephonyManager tm;

        Slot(TelephonyManager tm) {
            this.tm = tm;
        }

        private interface Read { String get(); }

        private static String guarded(Read read) {
            try {
                return read.get();
            } catch (SecurityException e) {
                return null;
            }
        }

        public String getImei() { return guarded(tm::getDeviceId); }

        public String getImsi() { return guarded(tm::getSubscriberId); }

        public String getSimSerialNumber() { return guarded(tm::getSimSerialNumber); }

        public int getSimState() { return tm.getSimState(); }

        public String getSimOperator() { return tm.getSimOperator(); }

        public String getSimOperatorName() { return tm.getSimOperatorName(); }

        public String getSimCountryIso() { return tm.getSimCountryIso(); }

        public String getNetworkOperator() { return tm.getNetworkOperator(); }

        public String getNetworkOperatorName() { return tm.getNetworkOperatorName(); }

        public String getNetworkCountryIso() { return tm.getNetworkCountryIso(); }

        public boolean isNetworkRoaming() { return tm.isNetworkRoaming(); }
    }
}
