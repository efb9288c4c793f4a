package com.rallafen.weather.forecast.weather.models;

/**
 * The settings chosen on the first run, stored as JSON under "KEY_SETTINGS".
 */
public class Settings {
    public boolean isTimeFormat12;
    public boolean isTemperatureF;
    public boolean isDailyNotification;
    public boolean isOngoingNotification;
    public boolean isLockScreen;
}
