/*
 * Receives Firebase Cloud Messaging pushes and acts on their data payload according to its
 * actioncode. OTP shows a notification, BLK and INV clear the stored SIM registration and report
 * to the server, and any other code starts a SIM check that either blocks the device or shows the
 * notification and sends ACK. The payload is then broadcast inside the app as PUSH_CALLBACK and,
 * when the sender is known, offered to the MWallet notification service; pushes the wallet does
 * not claim become local wallet or info notifications. Server reports are JSON POSTs on the shared
 * Volley queue. The preferences field is set at the start of each onMessageReceived, and the SIM
 * check and server calls read it afterwards.
 */
package com.mellelix.CBMobile.firebase;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mellelix.CBMobile.CBQMainActivity;
import com.mellelix.CBMobile.CBQServerManager;
import com.mellelix.CBMobile.R;
import com.mellelix.CBMobile.helper.Config;
import com.mellelix.CBMobile.helper.SharedPrefManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.kirianov.multisim.MultiSimTelephonyManager;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.notifications.InvalidWalletPushException;
import com.fenlenix.mwalletsdk.notifications.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "Firebase MsgService";
    private boolean quitLooper = true;

    public static final String PUSH_CLICK = "PUSH_CLICK";
    /**
     * Action of the in-app broadcast sent after each push that has an actioncode; setPackage keeps
     * it inside this app.
     */
    public static final String PUSH_CALLBACK = "PUSH_CALLBACK";

    /**
     * Created by simExist only below API level O, and read by checkSIMInfo on those levels; it is
     * null until simExist has run there.
     */
    MultiSimTelephonyManager multiSimTelephonyManager ;
    SharedPreferences preferences;


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on; acquire with a
            // timeout releases the lock by itself after 15000 ms, and that timeout is the only
            // release this code has.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "CBMobile:TAG");
            wakeLock.acquire(15000);

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                Log.d("PushMe", "Message data payload: " + remoteMessage.getData());
                Map<String, String> data = remoteMessage.getData();
                // actioncode selects the branch below; a push without it skips both the switch and
                // the broadcast and only reaches the wallet step.
                String actionCode = data.get("actioncode");
                String messageId = data.get("messageid");

                String from = remoteMessage.getFrom();
                for (String key : data.keySet()) Log.i(TAG,key );

                if (actionCode != null) {
                    switch (actionCode) {
                        case "OTP":
                            sendNotification(data);
                            break;
                        // BLK and INV reset the registration the same way and then report the code
                        // they received. With PIsRegistered at "0", later simExist calls do
                        // nothing until it is "yes" again.
                        case "BLK": {
                            SharedPreferences.Editor preferencesEdit = preferences.edit();
                            preferencesEdit.putString("PSerNo", "0");
                            preferencesEdit.putString("PIsRegistered", "0");
                            preferencesEdit.putString("PIsReset", "yes");
                            // commit() writes synchronously, so the reset is stored before the
                            // server call is queued.
                            preferencesEdit.commit();
                            callServer(actionCode, data);
                            break;
                        }
                        case "INV": {
                            SharedPreferences.Editor preferencesEdit = preferences.edit();
                            preferencesEdit.putString("PSerNo", "0");
                            preferencesEdit.putString("PIsRegistered", "0");
                            preferencesEdit.putString("PIsReset", "yes");
                            preferencesEdit.commit();
                            callServer(actionCode, data);
                            break;
                        }
                        default:
                            // Any other code goes through the SIM check. That check is posted to
                            // the main thread and runs later, so the broadcast below can go out
                            // before it finishes.
                            simExist(data);
                            break;
                    }
                    // Sent for every actioncode, OTP, BLK and INV included; payload fields that
                    // are missing are put into the bundle as null.
                    Intent broadcastIntent  = new Intent(PUSH_CALLBACK);
                    broadcastIntent.setPackage(getPackageName());
                    Bundle bundle1=new Bundle();
                    bundle1.putString("code", "PUSH");
                    bundle1.putString("action", data.get("actioncode"));
                    bundle1.putString("body", data.get("body"));
                    bundle1.putString("title", data.get("title"));
                    bundle1.putString("type", data.get("notificationtype"));
                    broadcastIntent.putExtras(bundle1);
                    sendBroadcast(broadcastIntent);
                }

                if(from != null){
                    // The sender from getFrom() becomes the wallet app id. This step runs whether
                    // or not an actioncode was present.
                    processingMessage(from,BundleUtils.fromMap(data));

                }
            }
        }catch (Exception e)
        {
            // Exceptions in the steps above are only printed. The posted SIM check runs later,
            // outside this try.
            e.printStackTrace();
        }
    }

    /**
     * Hands the push to the MWallet notification service. If the service reports that the push is
     * not its own, checkAppPushNotification shows a local notification from the message and custom
     * fields. An InvalidWalletPushException is logged and ends the handling, so no local
     * notification is shown for it.
     */
    private void processingMessage(String sender, Bundle message) {
        try {

            Notification wNotification;
            final String wAppId = sender;
            final Bundle wData = message;

            // Create the MWallet Notification
            wNotification = Notification.createNotification(wAppId, wData);

            // Process the Notification
            boolean processed = MWallet.getNotificationService().processNotifications(wNotification);

            if (processed) {
                Log.i(TAG, "push processed by the wallet");
            } else {
                //Not handled by wallet
                checkAppPushNotification(wData);
            }
        } catch (InvalidWalletPushException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread. Nothing happens unless PIsRegistered is exactly "yes"; BLK, INV and
     * failed checks store "0". Below O the check waits for the MultiSimTelephonyManager broadcast,
     * which may fire more than once, and a per-call flag keeps only the first.
     */
    private void simExist(Map<String, String> data) {
        // One-element array so the anonymous classes can clear the flag. It is created per call,
        // so it only stops repeated broadcasts for this one message.
        final boolean[] pending = {true};
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String isRegistered = preferences.getString("PIsRegistered", "0");
                Log.d("PushMe", "Checking isRegistered: " + isRegistered);
                if (isRegistered.equals("yes")) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (pending[0]) {
                            Log.d("PushMe", "Start SIM Check");
                            checkSIMInfo(data);
                            Log.d("PushMe", "End SIM Check");
                            pending[0] = false;
                        }

                    }else{
                        // Each call puts a new manager into the shared field, and checkSIMInfo
                        // reads that field rather than this particular instance.
                        multiSimTelephonyManager = new MultiSimTelephonyManager(MyFirebaseMessagingService.this, new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (pending[0]) {
                                    Log.d("PushMe", "Start SIM Check");
                                    checkSIMInfo(data);
                                    Log.d("PushMe", "End SIM Check");
                                    pending[0] = false;
                                }
                            }});
                    }

                }

            }
        });

    }

    /**
     * Compares the stored SIM serials with the SIMs present, then either blocks the registration
     * or shows the notification and sends ACK. PSerNo holds a comma-separated list. The push is
     * accepted only when statusListCorrect, the number of present SIMs whose serial is in that
     * list, equals the list size. If no SIM was examined at all, j stays 0 and the device is
     * blocked.
     */
    public void checkSIMInfo(Map<String, String> data) {
        Log.d("PushMe", "Checking SIM");
        String newStrSerieNumber = preferences.getString("PSerNo", "");
        // The regex trims spaces around commas, so "A , B" gives [A, B]. A serial listed twice
        // counts twice in items.size(): [A, A] with one SIM A ends with 1 match against 2 and is
        // blocked.
        List items = Arrays.asList(newStrSerieNumber.split("\\s*,\\s*"));
        // statusListCorrect decides the outcome below; statusList and activeList only pick which
        // branch of the log step runs.
        List statusList = new ArrayList();
        List activeList = new ArrayList();
        List statusListCorrect = new ArrayList();
        Log.i("SIM Service", newStrSerieNumber);
        // becomes 1 once at least one SIM has been checked
        int j = 0;
        try {
            // API 26 and later read ICCIDs from the active subscriptions; lower levels read each
            // slot of the multi-SIM manager created by simExist.
            if(Build.VERSION.SDK_INT>=26){
                SubscriptionManager localSubscriptionManager = SubscriptionManager.from(getApplicationContext());
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // Returning here skips everything after the try, so no block, no ACK and no
                    // notification follow.
                    return;
                }

                List list = localSubscriptionManager.getActiveSubscriptionInfoList();

                for (int i = 0; i < list.size(); i++) {
                    // j becomes 1 only when the list has at least one entry; an empty list leaves
                    // it at 0 and leads to the block below.
                    j = 1;
                    SubscriptionInfo localSubscriptionInfo = (SubscriptionInfo) list.get(i);
                    // Example: items [A] and SIMs A, C. The loop stops after A with 1 match, so C
                    // is never examined and the push is accepted.
                    if (items.contains(localSubscriptionInfo.getIccId())) {
                        statusList.add("true");
                        statusListCorrect.add("true");
                        activeList.add("true");
                        if (items.size()==statusListCorrect.size()){
                            break;
                        }
                    } else {
                        statusList.add("false");
                        activeList.add("false");
                    }

                }

            }else {

                // If simExist has not created the manager, no slot is read and j stays 0, so the
                // device is blocked.
                if (multiSimTelephonyManager != null) {

                    int i = 0;
                    String getSimSerialNumber = null;
                    Integer getSimState;

                    while (i < multiSimTelephonyManager.sizeSlots()) {
                        getSimSerialNumber = multiSimTelephonyManager.getSlot(i).getSimSerialNumber();
                        getSimState = multiSimTelephonyManager.getSlot(i).getSimState();
                        // Only slots in SIM_STATE_READY count; other slots neither set j nor add a
                        // result. A one-slot device with no ready SIM therefore leaves j at 0.
                        if (getSimState == TelephonyManager.SIM_STATE_READY) {
                            j = 1;
                            if (items.contains(getSimSerialNumber)) {
                                statusList.add("true");
                                statusListCorrect.add("true");
                                activeList.add("true");
                                if (items.size()==statusListCorrect.size()){
                                    break;
                                }
                            } else {
                                statusList.add("false");
                                activeList.add("false");
                            }
                        }
                        i++;
                    }
                }
            }
        } catch (Exception e){
            // A failure part way through keeps whatever j and the lists had reached. With j still
            // 0 the device is blocked; otherwise the matches counted so far decide.
            Log.e("PushMe", "Exception in SIM Service Check");
        }

        // j at 0 means no SIM was examined, either because none was active or ready or because of
        // an early failure, and this is treated like a removed SIM.
        if (j==0) {
            Log.i("SIM Service Error 2", "SIM NULL");
            SharedPreferences.Editor preferencesEdit = preferences.edit();
            preferencesEdit.putString("PSerNo", "0");
            preferencesEdit.putString("PIsRegistered", "0");
            preferencesEdit.putString("PIsReset", "yes");
            preferencesEdit.commit();
            callServer("BLK", data);
            Log.i("PushMe", "SIM Removed or SIM Setting changed");
        }else {
            // remove(Object) drops only the first "false". Example: items [A, B] and SIMs A, C, B
            // give activeList [true, false, true], which becomes [true, true]. Its size 2 equals
            // items.
            activeList.remove("false");
            if (statusList.size() > 0 && items.size()==activeList.size()) {
                Log.i("PushMe", "SIM available");
            }else{
                // The counts differ, so statusList records a failure.
                statusList.add("false");
            }

        // A block follows only when some stored serial matched no active SIM.
        if (statusListCorrect.size() != items.size()) {
            Log.i("PushMe", "SIM Removed or SIM Setting changed");
                SharedPreferences.Editor preferencesEdit = preferences.edit();
                preferencesEdit.putString("PSerNo", "0");
                preferencesEdit.putString("PIsRegistered", "0");
                preferencesEdit.putString("PIsReset", "yes");
                preferencesEdit.commit();
            callServer("BLK", data);
            Log.i("PushMe","Sent Block");

        } else {
            // sendNotification catches its own exceptions, so ACK is still queued if the
            // notification fails. The notification appears only when messagetype is "A", while ACK
            // is sent either way.
            sendNotification(data);
            callServer("ACK",data);
            Log.i("PushMe","SIM Avaialble and validated - Sent ACK");
        }
        }
    }




    // function of updating status of sending message to server
    private void simStatus(String status){



        // Builds the same JSON POST as callServer but without MessageId, and it reads the token
        // from CBQServerManager instead of SharedPrefManager.
        String urlPin = CBQServerManager.getInstance(getApplicationContext()).getModeURL()+ "/UpdatePushNotificationStatus";
        RequestQueue requestQueue = CBQServerManager.getInstance(getApplicationContext()).getRequestQueue();
        String baseNumber =  preferences.getString("UserBaseNo", "");
        String DeviceId1 = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String DeviceId = DeviceId1;
        String DeviceToken = CBQServerManager.getInstance(getApplicationContext()).getPushToken();
        String ver = "";
        try {
            ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String key = "YOUR_PUSH_KEY";
        final String finalVer = ver;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlPin,

                new Response.Listener<String>()
                {

                    @Override
                    public void onResponse(String response) {

                        Log.i("Volley",response);
                        try {
                            JSONObject jsonRootObject = new JSONObject(response);
                            // The reply must be JSON with errorCode and opMessage. errorCode "0"
                            // is logged as success and any other value as an error. A body without
                            // both keys, or one that is not JSON, lands in the catch.
                            if (jsonRootObject.getString("errorCode").toString().equals("0")) {
                                Log.i("PushMe","Volley"+ jsonRootObject.getString("opMessage"));
                            }else {
                                Log.e("PushMe","Volley"+ jsonRootObject.getString("opMessage"));
                            }
                        } catch (Throwable t) {
                            Log.e("PushMe", "Could not parse malformed JSON: \"" + response + "\"");
                        }


                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("PushMe", error.toString());
                    }
                }
        ) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // the POST parameters:
                params.put("ActionType", status);
                params.put("Basenumber", baseNumber );
                params.put("DeviceId", DeviceId);
                params.put("OS", "Android");
                params.put("OSVersion", Build.VERSION.RELEASE);
                params.put("AppVersion", finalVer);
                params.put("Channel", "PBX");
                params.put("DeviceToken", DeviceToken);
                params.put("Key", key);




                return new JSONObject(params).toString().getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        requestQueue.add(stringRequest);




    }

    /**
     * Reports a status for the push's messageid to UpdatePushNotificationStatus; the callers shown
     * pass BLK, INV or ACK. The request is only queued. Its outcome is logged by the listeners and
     * not fed back into the preferences or notifications.
     */
    private void callServer(String status,Map<String, String> data){
        Log.i("PushMe","Sending data to server"+status);

        String message = data.get("messageid");

        String urlPin = CBQServerManager.getInstance(getApplicationContext()).getModeURL()+ "/UpdatePushNotificationStatus";
        RequestQueue requestQueue = CBQServerManager.getInstance(getApplicationContext()).getRequestQueue();
        String baseNumber =  preferences.getString("UserBaseNo", "");
        String DeviceId1 = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String DeviceId = DeviceId1;
        // onNewToken stores each refreshed token in SharedPrefManager, and it is read from there.
        String DeviceToken = SharedPrefManager.getInstance(getApplicationContext()).getDeviceToken();
        String ver = "";
        try {
            ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String key = "YOUR_PUSH_KEY";
        final String finalVer = ver;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlPin,
                new Response.Listener<String>()
                {

                    @Override
                    public void onResponse(String response) {

                        Log.i("Volley",response);
                        try {
                            JSONObject jsonRootObject = new JSONObject(response);
                            if (jsonRootObject.getString("errorCode").toString().equals("0")) {
                                Log.i("PushMe","Volley"+ jsonRootObject.getString("opMessage"));
                            }else {
                                Log.e("PushMe","Volley"+ jsonRootObject.getString("opMessage"));
                            }
                        } catch (Throwable t) {
                            Log.e("PushMe", "Could not parse malformed JSON: \"" + response + "\"");
                        }


                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("PushMe", error.toString());
                    }
                }
        ) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Volley calls getBody when it sends the request; every value used here was
                // captured when callServer ran.
                Log.i("PushMe",status);
                Map<String, String> params = new HashMap<>();
                // the POST parameters:
                params.put("MessageId", message);
                params.put("ActionType",status);
                params.put("Basenumber", baseNumber );
                params.put("DeviceId", DeviceId);
                params.put("OS", "Android");
                params.put("OSVersion", Build.VERSION.RELEASE);
                params.put("AppVersion", finalVer);
                params.put("Channel", "PBX");
                params.put("DeviceToken", DeviceToken);
                params.put("Key", key);


                // getBytes() uses the platform default charset, which is UTF-8 on Android, in line
                // with the JSON content type.
                return new JSONObject(params).toString().getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }



        };




        requestQueue.add(stringRequest);
    }

    /**
     * Posts a big-text wallet notification on channel CBQMobile. setOngoing(true) stops the user
     * from swiping it away, while auto-cancel still clears it when it is tapped.
     */
    private void sendWalletNotification(Context context, int titleResId, String messageBody, PendingIntent intent) {
        String title = context.getString(titleResId);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "CBQMobile")
                .setSmallIcon(R.drawable.alertsmall)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(messageBody)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.mp))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));
        notificationBuilder.setOngoing(true);
        if (intent != null) {
            notificationBuilder.setContentIntent(intent);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change the importance it was first
            // given.
            NotificationChannel channel = new NotificationChannel("CBQMobile", "Channel Name", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        // A random ID lets each wallet notification appear as its own entry.
        notificationManager.notify(new Random().nextInt(), notificationBuilder.build());
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     */
    private void sendNotification(Map<String, String> data) {
        try {
            String title = data.get("title");
            String body = data.get("body");
            String actionCode = data.get("messagetype");
            // Only messagetype "A" produces a notification and other values do nothing. A missing
            // messagetype throws here and is caught below, so nothing is shown.
            if (actionCode.equals("A")) {
                Config.IS_PUSH = true;
                Log.i("PushMe","Pop Notification");
                Intent intent = new Intent(this, CBQMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("viewPriority", "notification");
                intent.putExtras(bundle);
                // The 0xfffffff mask keeps the time-based request code a non-negative int. Pushes
                // made at different times therefore get separate pending intents.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                String CHANNEL_ID = "CBQMobile";

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.alertsmall)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(body))
                        .setContentInfo("Info")
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID,"Channel Name",NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);

                }

                // Sets an ID for the notification, so it can be updated.
                int notifyID = Integer.valueOf(data.get("messageid"));
                // messageid must parse as an int; a missing or non-numeric value throws before
                // notify and is logged by the catch. Two pushes with the same messageid replace
                // each other.
                notificationManager.notify(notifyID, notificationBuilder.build());
            }
            }
            catch(Exception e){
                Log.e("Firebase Notification","Exception caught in notification:"+e.toString());
            }
    }
    /**
     * A custom JSON string with both notificationContent and eventType gives a checkout
     * notification, and any other custom JSON gives an info one. With no custom field, an info
     * notification is shown only when message is present. Custom text that is not JSON is printed
     * and nothing is shown.
     */
    private void checkAppPushNotification(Bundle bundle) {
        String notificationMessage = bundle.getString("message");
        String customString = bundle.getString("custom");
        if (customString != null) {
            try {
                JSONObject customJsonObject = new JSONObject(customString);
                if (customJsonObject.has("notificationContent") && customJsonObject.has("eventType")) {
                    showCheckoutNotification(customJsonObject, notificationMessage);
                } else {
                    showInfoNotification(notificationMessage);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (notificationMessage != null) {
            showInfoNotification(notificationMessage);
        }
    }
    private void showInfoNotification(String notificationMessage){
        // The title is a fixed string; a null message from the custom branch is passed on
        // unchanged.
        LocalNotificationHelper.publish(getApplicationContext(), "CBQ Wallet", notificationMessage);
    }

    private void showCheckoutNotification(JSONObject customJsonObject, String notificationMessage) throws JSONException {
        // If checkout is absent, optJSONObject returns null and this throws NullPointerException.
        // That is not a JSONException, so it reaches the catch-all in processingMessage and
        // nothing is shown.
        String checkoutId = customJsonObject.optJSONObject("checkout").getString("checkoutId");
        // Launch intent for this app's own entry activity; the pending checkout id travels in its
        // extras.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.mellelix.CBMobile");
        Bundle bundle = new Bundle();
        bundle.putString("PendingCheckoutId",checkoutId);
        launchIntent.putExtras(bundle);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is drawn from 0 to 99. Because the launch intents are otherwise equal,
        // a later checkout push that draws the same code rewrites the earlier pending intent
        // through FLAG_UPDATE_CURRENT, so both notifications then carry the newer
        // PendingCheckoutId.
        int PendingIntentCode = (int) (Math.random() * 100);

        PendingIntent launchPendingIntent = PendingIntent.getActivity(this, PendingIntentCode, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        sendWalletNotification(getApplicationContext(), R.string.checkout_push_title, notificationMessage, launchPendingIntent);
    }


    @Override
    public void onNewToken(@NonNull String s) {
        // The token is only stored locally, and callServer reads it on later reports. Nothing here
        // sends it to the server.
        Log.d(TAG, "Refreshed token");
        SharedPrefManager.getInstance(getApplicationContext()).saveDeviceToken(s);

    }

}
