package com.fenlenix.mcv2.paymentprovider.remote.listeners;

import com.fenlenix.mwalletsdk.errors.IWalletError;

/**
 * This listener can be used as callback to a remote payment operation. It will notify a great range of
 * payment states.
 */
public interface RemotePaymentListener {

    /**
     * The remote payment operation completed successfully.
     */
    void onPaymentCompleted();

    /**
     * The remote payment operation was aborted, can be used in other scenarios besides errors.
     *
     * @param error optional parameter containing the abortion reasons. Can be null. In case of no errors.
     */
    void onPaymentAborted(IWalletError error);

    /**
     * The remote payment operation is ready. Unlike onPaymentAborted, this callback carries no
     * data.
     */
    void onPaymentReady();
}
