package com.rallafen.weather.forecast.weather.network;

/**
 * What a network request was made for; handed back to the {@link GeocodeCallback}.
 */
public enum LocationSource {
    CURRENT_LOCATION_IP,
    LOCATION_REQUEST,
    ADDRESS_DETAILS,
    WEATHER_REQUEST,
    NOTIFI_WEATHER,
    NOTIFI_TEMP_WEATHER,
    LOCK_WEATHER
}
