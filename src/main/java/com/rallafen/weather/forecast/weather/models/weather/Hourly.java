package com.rallafen.weather.forecast.weather.models.weather;

import java.util.List;

/**
 * The hours of the forecast, oldest first.
 */
public class Hourly {
    private List<DataHour> data;

    public List<DataHour> getData() {
        return data;
    }
}
