package com.rallafen.weather.forecast.weather.models.search;

import java.util.List;

/**
 * The places a server search found for one search text ("key").
 */
public class SearchAddress {
    public String key;
    public List<SearchAddressEntity> results;
}
