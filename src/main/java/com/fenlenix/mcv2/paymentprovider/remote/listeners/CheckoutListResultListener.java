package com.fenlenix.mcv2.paymentprovider.remote.listeners;

import com.fenlenix.mcv2.paymentprovider.remote.models.Checkout;
import com.fenlenix.mwalletsdk.errors.IWalletError;

import java.util.List;

/**
 * This listener can be used as callback to a remote payment checkout list request.
 */
public interface CheckoutListResultListener {

    /**
     * Remote checkouts list available and populated.
     *
     * @param checkouts the checkout list.
     */
    void onCheckoutListAvailable(List<Checkout> checkouts);

    /**
     * An error has occurred during the operation.
     *
     * @param error containing details of the cause of the error.
     */
    void onError(IWalletError error);

}
