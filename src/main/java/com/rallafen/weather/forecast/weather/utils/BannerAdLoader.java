package com.rallafen.weather.forecast.weather.utils;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.MobileAds;
import com.rallafen.weather.forecast.weather.weather.AdHolder;

/**
 * Made by a screen or service that shows ads: it readies the ads SDK and the shared ad caches
 * with the application, and tells whether the app may post notifications.
 */
public class BannerAdLoader {
    private final Context context;

    public BannerAdLoader(Context context) {
        this.context = context.getApplicationContext();
        MobileAds.initialize(this.context);
        AdHolder.init(this.context);
    }

    /** Whether the user lets the app post notifications (the system's per-app switch). */
    public boolean isNotificationEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
