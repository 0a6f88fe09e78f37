package com.pelvinex.cbp.sdk.facade.activeaccountmanagement;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.facade.VisaPaymentSDKImpl;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the stored tokens and hands those needing replenishment to the app, as an intent of this
 * package with action {@link #ACTION_REPLENISH} or {@link #ACTION_REPLENISH_ODA} and the token keys
 * in extra "TOKENS".
 */
public class ReplenishmentCheckService extends Service {

    public static final String ACTION_REPLENISH = "com.pelvinex.cbp.action.REPLENISH";
    public static final String ACTION_REPLENISH_ODA = "com.pelvinex.cbp.action.REPLENISH_ODA";
    /** The app's result of a replenishment: taken as it is; the next check comes from the schedule. */
    public static final String ACTION_NOTIFICATION = "com.pelvinex.cbp.action.VISA_SDK_NOTIFICATION";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_NOTIFICATION.equals(intent.getAction())) {
            SdkLogger.log("ReplenishmentCheckService", "replenishment result " + intent.getExtras());
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        try {
            VisaPaymentSDKImpl.initialize(getApplicationContext());
            send(ACTION_REPLENISH, VisaPaymentSDKImpl.getInstance().getListOfTokensForReplenishment(this));
            send(ACTION_REPLENISH_ODA, VisaPaymentSDKImpl.getInstance().getListOfODATokensForReplenishment(this));
        } catch (RuntimeException e) {
            SdkLogger.logException("ReplenishmentCheckService", SdkLogger.exceptionToString(e));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void send(String action, List<TokenKey> tokens) {
        if (!tokens.isEmpty()) {
            startService(new Intent(action).setPackage(getPackageName())
                    .putParcelableArrayListExtra("TOKENS", new ArrayList<>(tokens)));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
