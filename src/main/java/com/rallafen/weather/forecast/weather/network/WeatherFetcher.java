package com.rallafen.weather.forecast.weather.network;

import android.content.Context;

/**
 * Fetches the forecast for a latitude and longitude. The callback (the service that asks) gets
 * the JSON with the "lat,lng" key of the request as the third argument, or on failure the key as
 * the failure's message.
 */
public class WeatherFetcher {

    private final LocationSource source;
    private final GeocodeCallback callback;
    private String coordinates;

    public WeatherFetcher(GeocodeCallback callback) {
        this(LocationSource.WEATHER_REQUEST, callback);
    }

    public WeatherFetcher(LocationSource source, GeocodeCallback callback) {
        this.source = source;
        this.callback = callback;
    }

    /** The key for the next request; without one it is lat + "," + lng. */
    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    /** {@code flag} is passed as 0 or -1 by the callers; the request does not depend on it. */
    public void requestWeather(double lat, double lng, int flag) {
        String key = coordinates != null ? coordinates : lat + "," + lng;
        coordinates = null;
        new GeocodeRequest().request((Context) callback, "forecast?lat=" + lat + "&lng=" + lng, "WEATHER_REQUEST",
                true, callback, source, key, key);
    }
}
