package com.rallafen.weather.forecast.weather.models;

/**
 * Events posted on the EventBus.
 */
public enum Event {
    WEATHER_NEWS_STATUS_CHANGED
}
