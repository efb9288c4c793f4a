package com.rallafen.weather.forecast.weather.models;

/**
 * Precipitation units, stored by name.
 */
public enum Precipitation {
    mm, in
}
