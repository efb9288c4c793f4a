package com.rallafen.weather.forecast.weather.models.weather;

/**
 * The forecast reply for one place (read with Gson), plus the place name and the time it was
 * fetched, which the app sets before caching it.
 */
public class WeatherEntity {
    private String timezone;
    /** Hours from UTC as text, for example "-7.5". */
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    private String addressFormatted;
    private long updatedTime;

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
