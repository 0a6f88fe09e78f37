/*
 * Combines SmartNetworkProxy with main-thread delivery. The proxy runs the
 * ProxyableNetworkListener's success handling on the computation scheduler. Because the
 * two-argument constructor leaves errorOnBackground false, errors are handled on the calling
 * thread. The listener passed on is an anonymous INetworkListener that posts each result to
 * targetListener on the main thread.
 */
package com.fenlenix.mwalletsdk.task.callback;

import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.mwalletsdk.WalletSchedulers;
import com.fenlenix.mwalletsdk.network.INetworkListener;
import com.fenlenix.mwalletsdk.task.ProxyableNetworkListener;
import com.fenlenix.mwalletsdk.task.SmartNetworkProxy;

public class SmartNetworkCallback extends SmartNetworkProxy<INetworkListener> {

    public SmartNetworkCallback(ProxyableNetworkListener<INetworkListener> networkListener, final INetworkListener targetListener) {
        // Unlike the other callbacks here, this wrapper always posts, even from the main thread,
        // so targetListener never runs inline.
        super(networkListener, new INetworkListener() {
            @Override
            public void onSuccess(final DEMotifResponse motifResponse, final DEMotifRequest motifRequest) {
                WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                    @Override
                    public void run() {
                        targetListener.onSuccess(motifResponse, motifRequest);
                    }
                });
            }

            @Override
            public void onError(final IDEError ideError) {
                WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                    @Override
                    public void run() {
                        targetListener.onError(ideError);
                    }
                });
            }
        });
    }

}
