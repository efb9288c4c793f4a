package com.rallafen.weather.forecast.weather.network;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.realtimeforecast.weather.R;

/**
 * Looks up the device's place from its IP address. The callback gets the reply's JSON (city,
 * country, country_code, latitude, longitude) with {@link LocationSource#CURRENT_LOCATION_IP}.
 */
public class LocationFetcher {

    private final GeocodeCallback callback;
    private boolean running;

    public LocationFetcher(GeocodeCallback callback) {
        this.callback = callback;
    }

    /** True from a request until its reply or failure reached the callback. */
    public boolean isRunning() {
        return running;
    }

    public void requestCurrentLocation(Context context) {
        running = true;
        new GeocodeRequest().request(context, "ip", "CURRENT_LOCATION_IP", false, new Relay(),
                LocationSource.CURRENT_LOCATION_IP, "", context.getString(R.string.net_request_failed));
    }

    /** Ends the running state, then hands each result on to the callback. */
    private class Relay implements GeocodeCallback, Response.ErrorListener {

        @Override
        public void onLocationSuccess(LocationSource source, String response, String extra) {
            running = false;
            callback.onLocationSuccess(source, response, extra);
        }

        @Override
        public void onLocationFailed(LocationSource source, int code, String message) {
            running = false;
            callback.onLocationFailed(source, code, message);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (callback instanceof Response.ErrorListener) {
                ((Response.ErrorListener) callback).onErrorResponse(error);
            }
        }
    }
}
