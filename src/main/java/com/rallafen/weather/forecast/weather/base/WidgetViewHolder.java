package com.rallafen.weather.forecast.weather.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A holder that is cleared before each bind, so a recycled view keeps nothing of its last item.
 */
public abstract class WidgetViewHolder extends RecyclerView.ViewHolder {

    public WidgetViewHolder(View itemView) {
        super(itemView);
    }

    protected abstract void clear();

    public void bind(int position) {
        clear();
    }
}
