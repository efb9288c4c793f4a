package com.rallafen.weather.forecast.weather;

import android.app.Application;

/**
 * The application. It keeps whether the app's main screen is in the foreground, which the
 * screens set in onResume and onPause and the services read.
 */
public class BasApp extends Application {
    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
