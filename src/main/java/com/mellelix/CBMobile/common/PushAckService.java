/*
 * Reports a push notification action back to the server. Each intent's "code" and "id" extras are
 * combined with the stored base number, the Android ID, the device token and the app version, then
 * sent as a JSON POST to the UpdatePushNotificationStatus endpoint under CBQServerManager's mode
 * URL, through its shared Volley queue. The reply arrives later on Volley's listener. An errorCode
 * of "0" marks the device as registered in the default shared preferences; any other reply or
 * failure is only logged. The preferences field is set at the start of onHandleIntent because the
 * response callback reads it afterwards.
 */
package com.mellelix.CBMobile.common;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mellelix.CBMobile.CBQServerManager;
import com.mellelix.CBMobile.helper.SharedPrefManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushAckService extends IntentService {
    SharedPreferences preferences;

    public PushAckService() {
        super("PushAckService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in the field rather than a local so the response listener, which runs after this
        // method returns, can still write to it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // With a null intent nothing is sent and no preference changes.
        if (intent != null) {
            final String action = intent.getStringExtra("code");
            final String pMessageId = intent.getStringExtra("id");

            String URL = CBQServerManager.getInstance(getApplicationContext()).getModeURL() + "/UpdatePushNotificationStatus";
            RequestQueue requestQueue = CBQServerManager.getInstance(getApplicationContext()).getRequestQueue();
            // Falls back to an empty base number when none was stored, and that empty value is
            // still posted.
            String baseno = preferences.getString("UserBaseNo", "");
            String deviceid = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String token = SharedPrefManager.getInstance(getApplicationContext()).getDeviceToken();
            // Assigned in both the try and the catch branch, so it is not effectively final and is
            // copied into finalVName1 below for use inside the anonymous request class.
            String finalVName;
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                finalVName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A failed package lookup sends an empty AppVersion instead of aborting the
                // request.
                finalVName = "";
            }
            final String finalVName1 = finalVName;
            // The body comes from the getBody override below, not from form parameters, so the
            // fields travel as one JSON object.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("Volley", response);
                            try {

                                //converting response to json object
                                JSONObject obj = new JSONObject(response);
                                //if no error in response
                                if (obj.getString("errorCode").toString().equals("0")) {
                                    Log.i("Volley Push Service", obj.getString("opMessage"));
                                    // On success both flags are written together, "PIsRegistered"
                                    // to "yes" and "PIsReset" to "no"; commit writes them
                                    // synchronously before the log line.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("PIsRegistered", "yes");
                                    editor.putString("PIsReset", "no");
                                    editor.commit();
                                    Log.d("PushMe", "SIM Registered");
                                } else {
                                    Log.e("PushMe", "SIM Not Registered");
                                    Log.e("Volley Push Service", obj.getString("opMessage"));
                                }
                            } catch (Throwable tx) {
                                // Any failure lands here, including non-JSON text or a reply
                                // without "errorCode" or "opMessage", and the stored flags are
                                // left unchanged.
                                Log.e("Volley", "Could not parse malformed JSON: \"" + response + "\"");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Every Volley error is logged, and no branch below changes the stored
                            // flags.
                            Log.e("Volley", error.toString());
                            if (error instanceof TimeoutError || error instanceof NoConnectionError) {

                            } else if (error instanceof AuthFailureError) {

                            } else if (error instanceof ServerError) {

                            } else if (error instanceof NetworkError) {

                            } else if (error instanceof ParseError) {

                            }
                        }
                    })
            {
                @Override
                public byte[] getBody() throws AuthFailureError {
                    // Called by Volley when the request is sent, and reads values captured when
                    // the request was built.
                    Map<String,String> postMap = new HashMap<>();
                    postMap.put("MessageId",pMessageId);
                    postMap.put("ActionType",action);
                    postMap.put("Basenumber",baseno);
                    postMap.put("DeviceId",deviceid);
                    postMap.put("OS","Android");
                    postMap.put("OSVersion", Build.VERSION.RELEASE);
                    postMap.put("AppVersion",finalVName1);
                    postMap.put("Channel","PBX");
                    postMap.put("DeviceToken",token);
                    postMap.put("Key","YOUR_PUSH_SERVER_KEY");

                    //Post data to Body
                    JSONObject param = new JSONObject(postMap);
                    // The JSON text is encoded with the platform default charset, which is UTF-8
                    // on Android.
                    return param.toString().getBytes();
                }
                @Override
                public String getBodyContentType() {
                    // Declares JSON to match the body built in getBody.
                    return "application/json";
                }
            };

            // Only enqueues the request and returns, so the response is handled later on Volley's
            // callback thread.
            requestQueue.add(stringRequest);

        }
    }
}
