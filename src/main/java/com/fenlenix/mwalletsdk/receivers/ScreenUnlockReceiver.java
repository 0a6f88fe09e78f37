/*
 * Receives Android broadcasts, and on ACTION_USER_PRESENT (sent when the user unlocks the device)
 * tells the wallet's authentication service that the user is present. Other actions are ignored.
 */
package com.fenlenix.mwalletsdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenlenix.mwalletsdk.MWallet;

public class ScreenUnlockReceiver extends BroadcastReceiver {


  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Log.i("onReceive", intent.getAction());
    if (action != null) {
      switch (action) {
        case Intent.ACTION_USER_PRESENT:
          updateAuthTime();
          break;
      }
    }
  }

  private void updateAuthTime() {
    // Reaches the authentication service through the static MWallet accessor.
    MWallet.getAuthenticationService().notifyUserPresentOnDevice();

  }

}
