package com.rallafen.weather.forecast.weather.models;

/**
 * The settings that the radar presenter hands to its screen. The radar screen reads none of them.
 */
public class AppSettings {
}
