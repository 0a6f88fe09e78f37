/*
 * Binds billing addresses to a spinner, showing each address's alias in the shared row layout
 * handled by SimpleSpinnerAdapter.
 */
package com.mellelix.CBMobile.adapters.wallet.spinner;

import android.content.Context;
import android.view.View;

import com.mellelix.CBMobile.R;
import com.fenlenix.mcv2.paymentprovider.remote.models.BillingAddress;

import java.util.List;

public class BillingAddressAdapter extends SimpleSpinnerAdapter<BillingAddress> {
    /**
     * Falls back to the custom_spinner row layout.
     */
    public BillingAddressAdapter(Context context, List<BillingAddress> billingAddresses) {
        this(context, billingAddresses, R.layout.custom_spinner);
    }

    public BillingAddressAdapter(Context context, List<BillingAddress> svcProviders, int resource) {
        super(context, svcProviders, resource);
    }

    @Override
    protected void updateUI(ViewHolder holder, View view, BillingAddress billingAddress) {
        // Only the alias text is set; font and size come from the holder.
        holder.lblAddress.setText(billingAddress.getAlias());
    }
}
