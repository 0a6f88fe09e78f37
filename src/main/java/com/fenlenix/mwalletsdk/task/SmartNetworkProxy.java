package com.fenlenix.mwalletsdk.task;

import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.mwalletsdk.WalletSchedulers;
import com.fenlenix.mwalletsdk.network.INetworkListener;

/**
 * "Smart" implementation of the network listener normally used from internal modules. This implementation
 * differ from classic INetworkListener because is generalized also with a listener so the ProxyableNetworkListener
 * implementation can ignore the library listener in the construction or can use it inside the proxied call,
 * executing it in the background and still support the communication from the actual implementation of the library.
 */
public abstract class SmartNetworkProxy<T> implements INetworkListener {

    protected final ProxyableNetworkListener<T> networkListener;
    protected final T targetListener;
    protected final boolean errorOnBackground;

    /**
     * With this constructor, errors are handled on the thread that delivers them.
     */
    public SmartNetworkProxy(ProxyableNetworkListener<T> networkListener, T targetListener) {
        this(networkListener, targetListener, false);
    }

    public SmartNetworkProxy(ProxyableNetworkListener<T> networkListener, T targetListener, boolean errorOnBackground) {
        this.networkListener = networkListener;
        this.targetListener = targetListener;
        this.errorOnBackground = errorOnBackground;
    }

    /**
     * Implementations must not assume the main thread for success. It is always run on the
     * COMPUTATION scheduler and this call returns before it runs.
     */
    @Override
    public void onSuccess(final DEMotifResponse motifResponse, final DEMotifRequest motifRequest) {
        // success always in background
        WalletSchedulers.COMPUTATION.execute(new Runnable() {
            @Override
            public void run() {
                networkListener.onSuccess(motifResponse, motifRequest, targetListener);
            }
        });
    }

    @Override
    public void onError(final IDEError error) {
        // When false, the error is handled synchronously on the delivering thread.
        if(errorOnBackground){
            WalletSchedulers.COMPUTATION.execute(new Runnable() {
                @Override
                public void run() {
                    networkListener.onError(error, targetListener);
                }
            });
        } else {
            networkListener.onError(error, targetListener);
        }

    }

}
