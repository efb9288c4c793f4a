/*
 * Maps a forecast icon code to the drawable used as a widget's background. Null, unknown codes and
 * "partly-cloudy-day" itself all get the partly cloudy day picture.
 */
package com.rallafen.weather.forecast.weather.utils;

import com.realtimeforecast.weather.R;

/**
 * The widget background for a forecast icon code.
 */
public class BackgroundResolver {

    /** The background of the icon code; partly cloudy by day for "" or an unknown code. */
    public static int getBackground(String icon) {
        // Switching on a null string throws a NullPointerException, so null is sent to the
        // fallback picture first.
        if (icon == null) {
            return R.drawable.partly_cloudy_day_widget_bg;
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.clear_day_widget_bg;
            case "clear-night":
                return R.drawable.clear_night_widget_bg;
            case "rain":
                return R.drawable.rain_widget_bg;
            case "snow":
                return R.drawable.snow_widget_bg;
            case "sleet":
                return R.drawable.sleet_widget_bg;
            case "wind":
                return R.drawable.wind_widget_bg;
            case "fog":
                return R.drawable.fog_widget_bg;
            case "cloudy":
                return R.drawable.cloudy_widget_bg;
            case "partly-cloudy-night":
                return R.drawable.partly_cloudy_night_widget_bg;
            // Also reached by "partly-cloudy-day", which has no case of its own, and by "" or any
            // other code.
            default:
                return R.drawable.partly_cloudy_day_widget_bg;
        }
    }
}
