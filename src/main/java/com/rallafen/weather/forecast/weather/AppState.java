package com.rallafen.weather.forecast.weather;

/**
 * State shared across the app for its run.
 */
public class AppState {
    /** Whether the general start-up work has already run. */
    public static boolean initGeneral;
}
