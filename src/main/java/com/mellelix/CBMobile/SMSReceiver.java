/*
 * Receives SMS Retriever broadcasts and keeps the text of an accepted message in the static
 * SMSMessage field for other code to read. After trimming, a message is accepted if it mentions an
 * authorisation or authorization code, OTP, or #dear, in any letter case. Other messages are
 * logged and dropped.
 */
package com.mellelix.CBMobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SMSReceiver extends BroadcastReceiver {

    private SharedPreferences preferences;

    /**
     * Shared by every receiver instance; it starts empty and keeps the last accepted message until
     * a newer one replaces it.
     */
    public static String SMSMessage = "";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            try {
                // Only success and timeout are handled; any other status code matches no case and
                // is ignored.
                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Get SMS message contents
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        // Drops the first 3 and last 12 characters, then trims the rest; for a
                        // 40-character message this keeps indices 3 to 27. A message shorter than
                        // 15 characters makes substring throw, and the catch below logs the
                        // exception.
                        String msg = message.substring(3, message.length() - 12).trim();

                        if (msg.toLowerCase().contains("authorisation code") || msg.toLowerCase().contains("authorization code") || msg.toLowerCase().contains("otp")) {
                            getreadabledate();
                            SMSMessage = msg;
                        } else if (msg.toLowerCase().contains("#dear")) {
                            getreadabledate();
                            SMSMessage = msg;
                        } else {
                            Log.e("Got : ", "Invalid message. Must ignore it. ->" + msg);
                        }

                        break;
                    case CommonStatusCodes.TIMEOUT:
                        Log.d("SMS", "Timeout Retreving SMS");
                        break;
                }
            } catch (Exception ex) {
                Log.d("Exception caught", ex.getMessage());
            }


        }
    }

    public String getreadabledate() {
        // Formats the current time as abbreviated month, two-digit day, four-digit year and
        // 24-hour time, using the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy HH:mm");
        long user_time_long = System.currentTimeMillis();
        Date userTiem = new Date(user_time_long);
        return sdf.format(userTiem);
    }
}
