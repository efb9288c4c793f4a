package com.rallafen.weather.forecast.weather.models.Location;

import java.util.List;

/**
 * The reply of the place search: the places found ("results").
 */
public class ResultSearch {
    private List<Address> results;

    public List<Address> getResults() {
        return results;
    }
}
