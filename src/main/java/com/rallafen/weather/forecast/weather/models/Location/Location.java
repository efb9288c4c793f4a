/*
 * Holds a place's latitude and longitude, fixed at construction; the fragments build the weather
 * cache key from them.
 */
package com.rallafen.weather.forecast.weather.models.Location;

import java.io.Serializable;

/**
 * A point in degrees ("lat", "lng").
 */
public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
