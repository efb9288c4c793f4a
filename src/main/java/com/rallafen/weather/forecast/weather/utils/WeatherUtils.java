package com.rallafen.weather.forecast.weather.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.realtimeforecast.weather.R;

import java.util.Locale;

/**
 * Weather helpers shared by the screens, the widgets and the services.
 */
public class WeatherUtils {

    /** The picture drawn behind the widget previews of the widget guide. */
    public static int getPreviewBackground() {
        return R.drawable.bg_widget_preview;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Whether a place found for the device is named by its full address rather than by its last
     * parts (region and country). No screen offers the short form, so the full address is used.
     */
    public static boolean isFullAddressEnabled(Context context) {
        return true;
    }

    /** The key that a searched text is cached under: trimmed and in lower case. */
    public static String toSearchKey(String text) {
        return text.trim().toLowerCase(Locale.ROOT);
    }
}
