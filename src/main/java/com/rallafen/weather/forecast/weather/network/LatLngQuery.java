package com.rallafen.weather.forecast.weather.network;

import android.net.Uri;

/**
 * The geocoding requests' URLs, relative to the server's base address (see {@link GeocodeRequest}).
 */
public class LatLngQuery {

    /** Places whose name matches the text. */
    public static String getSearchUrl(String query) {
        return "geocode/search?address=" + Uri.encode(query);
    }

    /** The address at the coordinates. */
    public static String build(double lat, double lng) {
        return "geocode/reverse?latlng=" + lat + "," + lng;
    }
}
