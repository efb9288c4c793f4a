package com.rallafen.weather.forecast.weather.weather.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a second click arriving within half a second of the last one.
 */
public abstract class ViewClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL_MS = 500;
    private long lastClickTime;

    public abstract void onViewClick(View view);

    @Override
    public void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onViewClick(view);
    }
}
