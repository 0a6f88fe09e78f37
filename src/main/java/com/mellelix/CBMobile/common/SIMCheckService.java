/*
 * Collects SIM identifiers and broadcasts them as one comma-separated string to this app's own
 * package, using the SIM_CALLBACK action and the "sim_data" extra. On API 26 and above it reads
 * the ICCID of each active subscription from SubscriptionManager. Below that it uses
 * MultiSimTelephonyManager, which onCreate creates only for those versions, and keeps the serial
 * of each slot whose state is 5. onHandleIntent posts the work to the Handler made in onCreate, so
 * fetchSIMInfo runs on that Handler's thread and not on the IntentService worker thread.
 */
package com.mellelix.CBMobile.common;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.kirianov.multisim.MultiSimTelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class SIMCheckService extends IntentService{

    private static final String TAG = "CBQ SIM SERVICE: ";
    public static final String SIM_CALLBACK = "SIM_CALLBACK";
    MultiSimTelephonyManager multiSimTelephonyManager;
    Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        // On API 26 and above the multi-SIM manager is never created and stays null, and
        // fetchSIMInfo does not use it there.
        int sdk = Build.VERSION.SDK_INT;

        if(sdk < 26) {
            multiSimTelephonyManager = new MultiSimTelephonyManager(this);
        }

        // Created in onCreate, which runs on the main thread, so this Handler is bound to the main
        // looper.
        mHandler = new Handler();
    }

    public SIMCheckService() {
        super("SIMCheckService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Returns right after posting, so the SIM lookup and the broadcast happen later on the
        // main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    fetchSIMInfo();
                }catch (Exception e){
                    // Only exceptions escaping fetchSIMInfo reach here, and in that case no
                    // broadcast is sent.
                    Log.e(TAG, "Service "+e);
                }
            }
        });        
    }

    public void fetchSIMInfo(){
        // An empty list leads to an empty string being broadcast, not to an absent extra.
        List<String> simList = new ArrayList<>();
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                SubscriptionManager subsManager = null;

                subsManager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // Without the phone state permission nothing is broadcast
                    return;
                }
                // This call can return null when no subscription is active; size() then throws,
                // the outer catch logs "No SIM Available", and an empty string is still broadcast.
                List<SubscriptionInfo> subscriptionInfos = subsManager.getActiveSubscriptionInfoList();
                int size = subscriptionInfos.size();
                for (int i = 0; i < size; i++) {
                    SubscriptionInfo subscriptionInfo = subscriptionInfos.get(i);
                    String simSerial = subscriptionInfo.getIccId();
                    simList.add(simSerial);
                }
            } else {

                if (multiSimTelephonyManager != null)
                    multiSimTelephonyManager.sizeSlots();

                if (multiSimTelephonyManager != null) {
                    for (int i = 0; i < multiSimTelephonyManager.sizeSlots(); i++) {
                        String deviceId = multiSimTelephonyManager.getSlot(i).getImei();
                        String simIMSI = multiSimTelephonyManager.getSlot(i).getImsi();
                        String simSerial = multiSimTelephonyManager.getSlot(i).getSimSerialNumber();
                        Integer simState = multiSimTelephonyManager.getSlot(i).getSimState();
                        String simOperator = multiSimTelephonyManager.getSlot(i).getSimOperator();
                        String simOperatorName = multiSimTelephonyManager.getSlot(i).getSimOperatorName();
                        String simCountryIso = multiSimTelephonyManager.getSlot(i).getSimCountryIso();
                        String simNetworkOp = multiSimTelephonyManager.getSlot(i).getNetworkOperator();
                        String simNetworkOpName = multiSimTelephonyManager.getSlot(i).getNetworkOperatorName();
                        String simNetSimCountryIso = multiSimTelephonyManager.getSlot(i).getNetworkCountryIso();
                        Boolean networkisRoaming = multiSimTelephonyManager.getSlot(i).isNetworkRoaming();
                        Integer type = i;
                        // 5 is the "ready" SIM state
                        if (simState == 5) {
                            simList.add(simSerial);
                        }
                    }
                }
            }
        }catch (Exception e){
            // Serials collected before the exception stay in simList and are still published
            // below.
            Log.e("PushMe", "No SIM Available");
        }
        String s = "";

        if(simList.size() > 0 ) {
            // For example, serials "A" and "B" become "A,B", and a single serial is sent without a
            // comma.
            s = TextUtils.join(",", simList);
        }

        Log.d("PushMe","Available SIMS: "+s);
        publishResults(s);
    }
    private void publishResults(String data) {
        Intent intent = new Intent(SIM_CALLBACK);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("sim_data",data);
        sendBroadcast(intent);
    }

}
