/*
 * Base for single-line spinner adapters: getView inflates the row layout once per recycled view,
 * caches its spinnerText label in a ViewHolder kept as the view's tag, and passes each item to the
 * subclass's updateUI. Drop-down rows reuse the same view.
 */
package com.mellelix.CBMobile.adapters.wallet.spinner;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mellelix.CBMobile.R;

import java.util.List;

public abstract class SimpleSpinnerAdapter<T> extends ArrayAdapter<T> {

    protected static final String NO_DATA = "-";

    private int resourceId;
    private List<T> items;
    protected static Typeface tfavv;

    @Override
    public void add(T object) {
        items.add(object);
        notifyDataSetChanged();
    }

    private LayoutInflater inflater;

    public SimpleSpinnerAdapter(Context context, List<T> objects) {
        this(context, objects, R.layout.custom_spinner);
    }

    public SimpleSpinnerAdapter(Context context, List<T> objects, int resource) {
        super(context, resource, objects);
        resourceId = resource;
        items = objects;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Must run before a ViewHolder is built, since the holder's constructor reads this static
        // field to set the label's font.
        tfavv = Typeface.createFromAsset(getContext().getAssets(), "fonts/tanseek_regular.ttf");
        final T item = items.get(position);
        ViewHolder viewHolder;
        // A null convertView means no row to recycle, so one is inflated without attaching to
        // parent and its holder is stored as the tag.
        if (convertView == null) {
            convertView = inflater.inflate(resourceId, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        updateUI(viewHolder, convertView, item);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    protected abstract void updateUI(ViewHolder viewHolder, View convertView, T item);

    protected static class ViewHolder {
        TextView lblAddress;

        protected ViewHolder(View view) {
            // The row layout must contain a TextView with id spinnerText, or the following
            // setTypeface call fails on null.
            lblAddress = (TextView) view.findViewById(R.id.spinnerText);
            lblAddress.setTypeface(tfavv);
            lblAddress.setTextSize(21);
        }
    }
}
