package com.rallafen.weather.forecast.weather.weather.listener;

import android.view.View;

/**
 * A screen that handles the back action itself and, when it lists places, the taps on their rows.
 */
public interface BackPressListener {

    void onBackRequested();

    /** A tap on a row of the list (the row's root view, its position, and a long press). */
    default void onItemClick(View view, int position, boolean isLongClick) {
    }
}
