package com.rallafen.weather.forecast.weather.models.weather;

import java.util.List;

/**
 * The days of the forecast, today first.
 */
public class Daily {
    private List<DataDay> data;

    public List<DataDay> getData() {
        return data;
    }
}
