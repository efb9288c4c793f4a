package com.rallafen.weather.forecast.weather.utils;

import com.realtimeforecast.weather.R;

/**
 * Weather helpers shared by the screens, the widgets and the services.
 */
public class WeatherUtils {

    /** The picture drawn behind the widget previews of the widget guide. */
    public static int getPreviewBackground() {
        return R.drawable.bg_widget_preview;
    }
}
