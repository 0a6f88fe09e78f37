package com.fenlenix.mcv2.paymentprovider.remote.listeners;

import com.fenlenix.mcv2.paymentprovider.remote.models.BillingAddress;
import com.fenlenix.mcv2.paymentprovider.remote.models.ShippingAddress;
import com.fenlenix.mwalletsdk.errors.IWalletError;

import java.util.List;

/**
 *
 * This listener can be used as callback to a remote payment addresses list request.
 */
public interface AddressesResultListener {

    /**
     * An error has occurred during the operation.
     *
     * @param error which will indicate error cause.
     */
    void onError(IWalletError error);

    /**
     * List with user's billing and shipping addresses is available.
     * Any of the lists might be empty or null, depending on the wallets implementation.
     *
     * @param shippingAddresses the shipping address list.
     * @param billingAddresses the billing address list.
     */
    void onAddressesAvailable(List<ShippingAddress> shippingAddresses, List<BillingAddress> billingAddresses);

}
