package com.rallafen.weather.forecast.weather.utils;

import android.content.Context;

import com.rallafen.weather.forecast.weather.database.PreferenceHelper;

/**
 * Work done each time the home screen starts.
 */
public class AppStartup {

    /** Sets again the daily notification's alarm when the setting is on (alarms do not outlive a restart). */
    public static void start(Context context) {
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", context))) {
            NotificationUtils.enableDailyNotification(context);
        }
    }
}
