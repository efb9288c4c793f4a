package com.rallafen.weather.forecast.weather.models;

/**
 * A place name found for a point, kept so the point can be named again without a lookup.
 */
public class GeoPlace {
    public String latitude;
    public String longitude;
    public String full_address_name;
    public String short_address_name;
}
