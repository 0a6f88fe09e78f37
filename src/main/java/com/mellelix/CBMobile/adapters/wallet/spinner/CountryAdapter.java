/*
 * Binds Country objects to a spinner, showing each name in bold, by default in the
 * simple_spinner_row layout.
 */
package com.mellelix.CBMobile.adapters.wallet.spinner;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.mellelix.CBMobile.R;
import com.mellelix.CBMobile.models.Country;

import java.util.List;

public class CountryAdapter extends SimpleSpinnerAdapter<Country> {
    public CountryAdapter(Context context, List<Country> countrys) {
        this(context, countrys, R.layout.simple_spinner_row);
    }

    public CountryAdapter(Context context, List<Country> svcProviders, int resource) {
        super(context, svcProviders, resource);
    }

    @Override
    protected void updateUI(SimpleSpinnerAdapter.ViewHolder holder, View view, Country address) {
        // Loaded on every bind, this bold face replaces the regular face the holder applied when
        // the row was first inflated.
        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/tanseek_bold.otf");
        holder.lblAddress.setTypeface(myTypeface);
        holder.lblAddress.setText(address.getName());
    }
}
