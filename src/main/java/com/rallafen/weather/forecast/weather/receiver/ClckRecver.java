/*
 * Shows the weather lock screen through WeatherUtils.showLockScreen on each received broadcast,
 * but only while the screen is on.
 */
package com.rallafen.weather.forecast.weather.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.rallafen.weather.forecast.weather.utils.WeatherUtils;

public class ClckRecver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        // Below API 21 the older isScreenOn call is used; from Lollipop on, isInteractive reports
        // whether the device is awake.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            isScreenOn = powerManager.isScreenOn();
        } else {
            isScreenOn = powerManager.isInteractive();
        }

        if (isScreenOn) {
            WeatherUtils.showLockScreen(context);
        }
    }
}
