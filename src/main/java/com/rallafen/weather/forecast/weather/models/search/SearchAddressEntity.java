package com.rallafen.weather.forecast.weather.models.search;

/**
 * One place found by a server search.
 */
public class SearchAddressEntity {
    public String address_name;
    public String country_name;
    public double latitude;
    public double longitude;
}
