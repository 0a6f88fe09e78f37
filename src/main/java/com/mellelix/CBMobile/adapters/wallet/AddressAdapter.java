/*
 * Binds each address in a list to a row of four text views: name, first line, city with country
 * and zip, and type. Each row's view holder looks up its text views once, and binding reuses them.
 */
package com.mellelix.CBMobile.adapters.wallet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelix.CBMobile.R;
import com.mellelix.CBMobile.models.AddressWrapper;

import java.util.List;

/**
 * Rows of the wallet's addresses: name, first line, city with country and zip, and the type.
 */
public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder> {

    /**
     * The caller's list is kept as given, so later changes to it show once the adapter is
     * notified.
     */
    private final List<AddressWrapper> addresses;

    public AddressAdapter(List<AddressWrapper> addresses) {
        this.addresses = addresses;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView alias, line1, city, type;

        ViewHolder(View view) {
            super(view);
            alias = view.findViewById(R.id.address_alias);
            line1 = view.findViewById(R.id.address_line1);
            city = view.findViewById(R.id.address_city);
            type = view.findViewById(R.id.address_type);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.address_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AddressWrapper address = addresses.get(position);
        holder.alias.setText(address.getAlias());
        holder.line1.setText(address.getLine1());
        // City Paris, country FR and zip 75001 show as "Paris, FR 75001".
        holder.city.setText(address.getCity() + ", " + address.getCountry() + " " + address.getZip());
        // String.valueOf puts the address type into text form before it is shown.
        holder.type.setText(String.valueOf(address.getAddressType()));
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }
}
