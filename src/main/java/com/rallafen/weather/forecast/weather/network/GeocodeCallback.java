package com.rallafen.weather.forecast.weather.network;

/**
 * Receives the result of a weather, geocoding or IP-lookup request.
 */
public interface GeocodeCallback {

    void onLocationSuccess(LocationSource source, String response, String extra);

    void onLocationFailed(LocationSource source, int code, String message);
}
