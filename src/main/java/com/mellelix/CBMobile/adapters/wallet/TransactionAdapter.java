/*
 * Binds each transaction to a row showing its merchant, date and amount with currency. When the
 * date cannot be formatted, the row falls back to the raw date text.
 */
package com.mellelix.CBMobile.adapters.wallet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelix.CBMobile.R;
import com.mellelix.CBMobile.models.TransactionItem;

import java.text.ParseException;
import java.util.List;

/**
 * Rows of the card's transactions: merchant, date and amount with currency.
 */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHolder> {

    /**
     * Kept as the caller's list; item count and binding follow it directly.
     */
    private final List<TransactionItem> transactions;

    public TransactionAdapter(List<TransactionItem> transactions) {
        this.transactions = transactions;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView merchant, date, amount;

        ViewHolder(View view) {
            super(view);
            merchant = view.findViewById(R.id.transaction_merchant);
            date = view.findViewById(R.id.transaction_date);
            amount = view.findViewById(R.id.transaction_amount);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TransactionItem item = transactions.get(position);
        holder.merchant.setText(item.getMerchant());
        try {
            // getTransDate can throw ParseException, and it can also throw NullPointerException,
            // for example when the date is missing; both cases fall back to the transDate field.
            holder.date.setText(item.getTransDate());
        } catch (ParseException | NullPointerException e) {
            // A date in another form is shown as it came.
            holder.date.setText(item.transDate);
        }
        // The amount and currency come already joined from the item.
        holder.amount.setText(item.getAmountWithCurrency());
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }
}
