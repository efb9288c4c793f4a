/*
 * Shows each search result as a list row holding the place's formatted address, and passes a tap
 * on a row to the BackPressListener with the tapped view and the row's position.
 */
package com.rallafen.weather.forecast.weather.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.weather.listener.BackPressListener;
import com.realtimeforecast.weather.R;

import java.util.ArrayList;

/**
 * The places found by a search, one row each; a tap on a row goes to the listener with the row's
 * root view (rtimell_item_search) and its position.
 */
public class AddressAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Address> addresses;
    private final BackPressListener listener;

    public AddressAdapter(Context context, ArrayList<Address> addresses, BackPressListener listener) {
        this.context = context;
        this.addresses = addresses;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Address getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the only id; rows have no stable ids of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so the text and the click handler below must both be
        // set again on every call.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_search_location, parent, false);
        ((TextView) row.findViewById(R.id.rtimetv_search_address_name)).setText(getItem(position).getFormatted_address());
        // The handler is replaced on each bind, so a recycled row reports its new position; the
        // third argument is always false here.
        row.setOnClickListener(v -> listener.onItemClick(v, position, false));
        return row;
    }
}
