package com.rallafen.weather.forecast.weather.models.weather;

/**
 * One day of the forecast. Times are Unix seconds, temperatures °F, moon phase a fraction of the
 * lunation as text, precipitation probability a fraction from 0 to 1 as text.
 */
public class DataDay {
    private long time;
    private String summary;
    private String icon;
    private double temperatureMin;
    private double temperatureMax;
    private long sunriseTime;
    private long sunsetTime;
    private String moonPhase;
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

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getMoonPhase() {
        return moonPhase;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }
}
