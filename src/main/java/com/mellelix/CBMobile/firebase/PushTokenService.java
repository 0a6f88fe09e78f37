/*
 * Fetches an FCM token for a given sender ID as queued background work and returns it through the
 * ResultReceiver carried in the intent. On success the receiver gets code 0 with the token and the
 * caller's registration type; any failure gives code -1 with a null bundle.
 */
package com.mellelix.CBMobile.firebase;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.iid.FirebaseInstanceId;

public class PushTokenService extends JobIntentService {
    private static final String TAG = "Firebase";
    public static final String RECEIVER_KEY = "callback";
    public static final String TOKEN_KEY = "tokenKey";
    public static final String SENDER_ID_KEY = "senderId";
    public static final String REGISTRATION_TYPE = "registrationType";




    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        onHandleIntent(intent);
    }

    protected void onHandleIntent(Intent intent) {
        String senderId = intent.getStringExtra(SENDER_ID_KEY);
        String registrationType = intent.getStringExtra(REGISTRATION_TYPE);
        // The caller must put a receiver under RECEIVER_KEY, because both branches below send to
        // it.
        ResultReceiver rec = intent.getParcelableExtra(RECEIVER_KEY);


        String token;
        try {
             // getToken blocks while it contacts Firebase. This is acceptable because
             // JobIntentService runs onHandleWork on a background thread.
             token = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
            Bundle bundle = new Bundle();
            bundle.putString(REGISTRATION_TYPE, registrationType);
            bundle.putString(TOKEN_KEY, token);
            rec.send(0, bundle);
        } catch (Exception e) {
            rec.send(-1, null);
        }
    }
}
