/*
 * Callback for a request that yields customer data: onError reports a failure, and
 * onCustomerAddressAvailable delivers a CustomerInformation holding contact and address.
 */
package com.fenlenix.mcv2.paymentprovider.remote.listeners;

import com.fenlenix.mcv2.paymentprovider.remote.models.CustomerInformation;
import com.fenlenix.mwalletsdk.errors.IWalletError;

public interface CustomerAddressResultListener {

    /**
     * An error has occurred during the operation.
     */
    void onError(IWalletError error);

    void onCustomerAddressAvailable(CustomerInformation customerInformation);

}
