package com.rallafen.weather.forecast.weather.models.weather;

/**
 * The weather now. Temperature in °F, wind speed in miles per hour, bearing in degrees,
 * humidity and precipitation probability as fractions from 0 to 1.
 */
public class Currently {
    private long time;
    private String summary;
    private String icon;
    private double temperature;
    private String precipType;
    private String precipProbability;
    private double humidity;
    private double windSpeed;
    private double windBearing;
    private double uvIndex;
    /** Sea-level pressure in hectopascals. */
    private double pressure;
    /** Precipitation in inches per hour. */
    private double precipIntensity;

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

    public String getPrecipType() {
        return precipType;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getUvIndex() {
        return uvIndex;
    }

    public double getPressure() {
        return pressure;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }
}
