package com.rallafen.weather.forecast.weather.models.weather;

/**
 * One hour of the forecast. Time in Unix seconds, temperature in °F, precipitation probability
 * a fraction from 0 to 1 as text.
 */
public class DataHour {
    private long time;
    private String summary;
    private String icon;
    private double temperature;
    private String precipProbability;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperature() {
        return temperature;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }
}
