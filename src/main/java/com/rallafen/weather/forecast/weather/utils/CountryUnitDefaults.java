package com.rallafen.weather.forecast.weather.utils;

/**
 * Country codes (as the IP lookup gives them) whose users expect other units than the default.
 */
public class CountryUnitDefaults {
    /** Countries that give temperatures in degrees Fahrenheit. */
    public static final String[] FAHRENHEIT_COUNTRIES = {"US", "BS", "BZ", "KY", "PW", "LR", "FM", "MH"};
    /** Countries that give wind in miles per hour and rain in inches. */
    public static final String[] IMPERIAL_COUNTRIES = {"US", "LR", "MM"};
}
