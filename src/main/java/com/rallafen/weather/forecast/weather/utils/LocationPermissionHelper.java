package com.rallafen.weather.forecast.weather.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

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
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the device can give a fix now (its GPS or network location is turned on). */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Shows the system's permission request; only an activity can show it. */
    public void requestPermission(Context context) {
        if (context instanceof Activity) {
            RuntimePermissions.requestLocationPermission((Activity) context);
        }
    }
}
