/*
 * Shows the saved places in a RecyclerView and keeps the selected rows as adapter positions. In
 * browse mode a tap goes to the AddressClickListener; in edit mode a tap toggles that position in
 * selectedItems and redraws the row. deleteSelected removes the selected positions from the list
 * it was given, which is the caller's own list object, writes that list to preferences under
 * KEY_ADDRESS_LIST and then tells the listener.
 */
package com.rallafen.weather.forecast.weather.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.weather.listener.BackPressListener;
import com.realtimeforecast.weather.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The saved places, one row each (root rtimell_my_location). In browsing mode a tap goes to the
 * listener; in edit mode a tap selects the row, and the selected places can be deleted.
 */
public class AddressListAdapter extends RecyclerView.Adapter<AddressListAdapter.ViewHolder> {

    public interface AddressClickListener {
        /** The saved list changed (places were deleted). */
        void onAddressListChanged();

        void onLocationItemClick(View view, int position, boolean isItemChecked);
    }

    private final Context context;
    private final ArrayList<Address> addresses;
    private final AddressClickListener listener;
    private boolean editMode;
    /**
     * Positions are kept, not places, so they are only right until the list changes; setEditMode
     * and deleteSelected clear them for that reason.
     */
    private List<Integer> selectedItems = new ArrayList<>();

    /** The screen is also passed as a BackPressListener; the rows need only the click listener. */
    public AddressListAdapter(Context context, ArrayList<Address> addresses, boolean editMode,
                              AddressClickListener listener, BackPressListener screen) {
        this.context = context;
        this.addresses = addresses;
        this.editMode = editMode;
        this.listener = listener;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty() {
        return selectedItems.isEmpty();
    }

    /**
     * The adapter's own list is returned, so changes made through it change the selection.
     */
    public List<Integer> getSelectedItems() {
        return selectedItems;
    }

    public void setSelectedItems(List<Integer> selectedItems) {
        // A copy is kept, so later changes to the caller's list do not reach the adapter; nothing
        // is redrawn until the rows are bound again.
        this.selectedItems = new ArrayList<>(selectedItems);
    }

    /**
     * Deletes the selected places, those at or after {@code fromPosition}, from the list and from
     * the saved places, then tells the listener.
     */
    public void deleteSelected(int fromPosition) {
        // Removing from the highest position down keeps the lower positions valid: deleting 1 then
        // 3 from [A,B,C,D,E] removes B then E, while 3 then 1 removes D then B as meant.
        Collections.sort(selectedItems, Collections.reverseOrder());
        for (int position : selectedItems) {
            // position is an int here, so remove treats it as an index. Selected positions below
            // fromPosition are kept, and positions past the end are skipped instead of throwing.
            if (position >= fromPosition && position < addresses.size()) {
                addresses.remove(position);
            }
        }
        selectedItems.clear();
        PreferenceHelper.saveObjectSPR(addresses, Preference.KEY_ADDRESS_LIST, context);
        notifyDataSetChanged();
        listener.onAddressListChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_my_location, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.name.setText(addresses.get(position).getFormatted_address());
        holder.select.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // The check is set from selectedItems on each bind, because a recycled holder may still
        // show the last row's check.
        holder.select.setChecked(selectedItems.contains(position));
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time rather than captured at bind, so it stays right
            // after rows move.
            int pos = holder.getAdapterPosition();
            if (editMode) {
                // Integer.valueOf makes remove drop the value rather than the element at that
                // index; when the value was not there it is added, so each tap toggles it.
                if (!selectedItems.remove(Integer.valueOf(pos))) {
                    selectedItems.add(pos);
                }
                notifyItemChanged(pos);
            } else {
                listener.onLocationItemClick(v, pos, selectedItems.contains(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final CheckBox select;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.rtimetv_address_name);
            select = itemView.findViewById(R.id.rtimecb_select_address);
        }
    }
}
