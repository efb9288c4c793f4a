package com.rallafen.weather.forecast.weather.models;

/**
 * Pressure units, stored by name.
 */
public enum Pressure {
    mmHg, hPa, atm, mbar
}
