/*
 * Listens for wallet payment broadcasts, maps the "event" extra to a PaymentStatus, then logs the
 * result and shows a long toast for success or failure.
 */
package com.mellelix.CBMobile.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class WalletService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String event = intent.getStringExtra("event");
        // Comparing from the literal side keeps a missing "event" extra from throwing, and any
        // unknown event is ignored without a log or toast.
        if ("payment_successful".equals(event)) {
            setStatus(PaymentStatus.SUCCESS, context);
        } else if ("payment_failed".equals(event)) {
            setStatus(PaymentStatus.FAIL, context);
        }
    }

    private void setStatus(PaymentStatus status, Context context){
        switch (status) {
            // onReceive passes only SUCCESS or FAIL, so this case is reached only by other callers
            // and just logs.
            case IN_PROGRESS:
                Log.e("WALLET PAYMENT - ","PROGRESS");
                break;
            case SUCCESS:
                Log.e("WALLET PAYMENT - ","SUCCESS");
                Toast.makeText(context, "PAYMENT SUCCESS", Toast.LENGTH_LONG).show();
                break;
            case FAIL:
                Log.e("WALLET PAYMENT - ","FAILURE");
                Toast.makeText(context, "PAYMENT FAILURE", Toast.LENGTH_LONG).show();
                break;
        }
    }

    enum PaymentStatus {
        IN_PROGRESS,
        SUCCESS,
        FAIL
    }
}
