package com.rallafen.weather.forecast.weather.models.Location;

import java.io.Serializable;

/**
 * The "geometry" object of a geocoding result: the point of the place.
 */
public class Geometry implements Serializable {
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
