package com.rallafen.weather.forecast.weather.models;

/**
 * A well-known city that the place search offers without a server search.
 */
public class FamousCity {
    public String city;
    public String country;
    public double latitude;
    public double longitude;
}
