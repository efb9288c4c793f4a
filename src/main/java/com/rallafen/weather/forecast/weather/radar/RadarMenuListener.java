package com.rallafen.weather.forecast.weather.radar;

import com.rallafen.weather.forecast.weather.models.AppSettings;
import com.rallafen.weather.forecast.weather.models.radar.RadarType;

/**
 * Callbacks of the radar screen: the presenter reports the place and the settings, the layer menu
 * reports the layer picked.
 */
public interface RadarMenuListener {
    void onAddressChanged(String addressName);

    void onSettingsChanged(AppSettings settings);

    void onRadarTypeChanged(RadarType radarType);
}
