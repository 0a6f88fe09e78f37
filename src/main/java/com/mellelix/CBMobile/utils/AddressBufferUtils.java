/*
 * Keeps the wallet's shipping and billing addresses in one shared, lazily created instance. Each
 * setter swaps in a whole new list.
 */
package com.mellelix.CBMobile.utils;

import com.fenlenix.mcv2.paymentprovider.remote.models.BillingAddress;
import com.fenlenix.mcv2.paymentprovider.remote.models.ShippingAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the wallet's shipping and billing addresses last loaded or saved, in a single shared
 * instance.
 */
public class AddressBufferUtils {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AddressBufferUtils INSTANCE;
    /**
     * Both lists start empty rather than null.
     */
    private List<ShippingAddress> shippingAddresses = new ArrayList<ShippingAddress>();
    private List<BillingAddress> billingAddresses = new ArrayList<BillingAddress>();

    private AddressBufferUtils() {
    }

    public static AddressBufferUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AddressBufferUtils();
        }
        return INSTANCE;
    }

    public void setShippingAddresses(List<ShippingAddress> shippingAddresses) {
        this.shippingAddresses = shippingAddresses;
    }

    public void setBillingAddresses(List<BillingAddress> billingAddresses) {
        this.billingAddresses = billingAddresses;
    }
}
