package com.fenlenix.mcv2.paymentprovider.remote.listeners;

import com.fenlenix.mcv2.paymentprovider.remote.models.CheckoutInformation;
import com.fenlenix.mwalletsdk.errors.IWalletError;

/**
 * This listener can be used as callback to a remote payment checkout request.
 */
public interface CheckoutResultListener {

    /**
     * Remote checkout info available and populated.
     *
     * @param checkoutInformation the complete checkout info.
     */
    void onCheckoutAvailable(CheckoutInformation checkoutInformation);

    /**
     * Remote checkout operation has been aborted.
     *
     * @param checkoutInformation that was registered with the aborted status.
     */
    void onCheckoutAborted(CheckoutInformation checkoutInformation);

    /**
     * An error has occurred during the operation.
     *
     * @param error containing details of the cause of the error.
     */
    void onError(IWalletError error);

}
