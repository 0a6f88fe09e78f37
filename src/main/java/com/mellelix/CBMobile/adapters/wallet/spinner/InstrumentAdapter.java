/*
 * Binds WalletCard items to a spinner, labelling each row with the value of getMaskedPan, using
 * simple_spinner_row unless another layout is passed.
 */
package com.mellelix.CBMobile.adapters.wallet.spinner;

import android.content.Context;
import android.view.View;

import com.mellelix.CBMobile.R;
import com.fenlenix.mwalletsdk.model.card.WalletCard;

import java.util.List;

public class InstrumentAdapter extends SimpleSpinnerAdapter<WalletCard> {
    public InstrumentAdapter(Context context, List<WalletCard> instruments) {
        this(context, instruments, R.layout.simple_spinner_row);
    }

    public InstrumentAdapter(Context context, List<WalletCard> svcProviders, int resource) {
        super(context, svcProviders, resource);
    }

    @Override
    protected void updateUI(SimpleSpinnerAdapter.ViewHolder holder, View view, WalletCard address) {
        // The holder keeps the regular font and 21sp size set when the row was inflated.
        holder.lblAddress.setText(address.getMaskedPan());
    }
}
