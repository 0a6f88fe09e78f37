/*
 * Binds shipping addresses to a spinner by alias, mirroring the billing-address adapter and
 * defaulting to the custom_spinner row layout.
 */
package com.mellelix.CBMobile.adapters.wallet.spinner;

import android.content.Context;
import android.view.View;

import com.mellelix.CBMobile.R;
import com.fenlenix.mcv2.paymentprovider.remote.models.ShippingAddress;

import java.util.List;

public class ShippingAddressAdapter extends SimpleSpinnerAdapter<ShippingAddress> {
    public ShippingAddressAdapter(Context context, List<ShippingAddress> shippingAddresses) {
        this(context, shippingAddresses, R.layout.custom_spinner);
    }

    public ShippingAddressAdapter(Context context, List<ShippingAddress> shippingAddresses, int resource) {
        super(context, shippingAddresses, resource);
    }

    @Override
    protected void updateUI(ViewHolder holder, View view, ShippingAddress shippingAddress) {
        // Only the text changes per row; the regular font and 21sp size were applied once by the
        // holder when the row was inflated.
        holder.lblAddress.setText(shippingAddress.getAlias());
    }
}
