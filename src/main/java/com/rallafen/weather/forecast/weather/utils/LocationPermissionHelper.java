package com.rallafen.weather.forecast.weather.utils;

import android.app.Activity;
import android.content.Context;

import com.utility.RuntimePermissions;

/**
 * The location permission: whether the app holds it, and asking for it. The lock screen asks when
 * it starts, because it shows the weather of the current place:
 * {@code if (!hasLocationPermission(ctx)) getInstance().requestPermission(ctx)}.
 */
public class LocationPermissionHelper {
    private static final LocationPermissionHelper INSTANCE = new LocationPermissionHelper();

    public static LocationPermissionHelper getInstance() {
        return INSTANCE;
    }

    public static boolean hasLocationPermission(Context context) {
        return RuntimePermissions.checkAccessLocationPermission(context);
    }

    /** Whether the device can give a fix now (its GPS or network location is turned on). */
    public static boolean isLocationEnabled(Context context) {
        return WeatherUtils.hasLocationProvider(context);
    }

    /** Shows the system's permission request; only an activity can show it. */
    public void requestPermission(Context context) {
        if (context instanceof Activity) {
            RuntimePermissions.requestLocationPermission((Activity) context);
        }
    }
}
