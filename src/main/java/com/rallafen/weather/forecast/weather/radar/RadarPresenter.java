package com.rallafen.weather.forecast.weather.radar;

import android.content.Context;

import com.rallafen.weather.forecast.weather.models.AppSettings;

/**
 * Holds the place the radar screen was opened for and hands it to the screen when started. The map
 * itself is centred by the screen, which keeps the coordinates.
 */
public class RadarPresenter {
    private final String addressName;
    private RadarMenuListener listener;

    public RadarPresenter(Context context, String addressName, double latitude, double longitude) {
        this.addressName = addressName;
    }

    public void setListener(RadarMenuListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (listener != null) {
            listener.onAddressChanged(addressName);
            listener.onSettingsChanged(new AppSettings());
        }
    }

    public void release() {
        listener = null;
    }
}
