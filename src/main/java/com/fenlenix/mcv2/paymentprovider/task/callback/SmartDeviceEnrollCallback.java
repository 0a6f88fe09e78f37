/*
 * Wraps a device enrollment listener in a network proxy so that enrollment results reach the
 * caller's listener on the main thread. The base proxy receives an anonymous listener, not the
 * caller's. That listener forwards each result to the caller's listener, going through the
 * main-thread scheduler where needed.
 */
package com.fenlenix.mcv2.paymentprovider.task.callback;

import com.fenlenix.mcv2.paymentprovider.device.DeviceEnrollManager;
import com.fenlenix.mwalletsdk.WalletSchedulers;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.task.ProxyableNetworkListener;
import com.fenlenix.mwalletsdk.task.SmartNetworkProxy;
import com.fenlenix.mwalletsdk.utils.ThreadUtils;

public class SmartDeviceEnrollCallback extends SmartNetworkProxy<DeviceEnrollManager.DeviceEnrollListener> {

    public SmartDeviceEnrollCallback( ProxyableNetworkListener<DeviceEnrollManager.DeviceEnrollListener> proxyable, final DeviceEnrollManager.DeviceEnrollListener listener ) {
        super(proxyable, new DeviceEnrollManager.DeviceEnrollListener() {
            @Override
            public void onEnrollDone(final boolean wasEnrolled, final boolean updateRnsId) {
                // Success is posted through the main-thread scheduler whatever thread reports it,
                // with both flags passed on unchanged.
                WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEnrollDone(wasEnrolled, updateRnsId);
                    }
                });
            }

            @Override
            public void onEnrollFail( final IWalletError error ) {
                // A failure is handed over directly when it is already reported on the main
                // thread, and is posted through the scheduler only from other threads.
                if ( !ThreadUtils.isMainThread() ) {
                    WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.onEnrollFail( error );
                        }
                    });
                } else {
                    listener.onEnrollFail( error );
                }
            }
        });
    }

}
