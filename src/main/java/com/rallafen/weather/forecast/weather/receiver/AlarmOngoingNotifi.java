/*
 * Restarts the NotiSrv notification service when a broadcast arrives, but only if the stored
 * KEY_NOTIFICATION_ONGOING flag is true; otherwise the broadcast is ignored.
 */
package com.rallafen.weather.forecast.weather.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.service.NotiSrv;
import com.utility.DebugLog;

public class AlarmOngoingNotifi extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DebugLog.loge("");
            // The flag is read from preferences on every broadcast, so turning the option off
            // takes effect at the next broadcast.
            boolean isAdded = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context);
            if (isAdded) {
                Intent serviceIntent = new Intent(context, NotiSrv.class);
                // From API 26 a background start must use startForegroundService, which obliges
                // NotiSrv to call startForeground soon after starting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, so the receiver never throws.
            DebugLog.loge(e);
        }
    }
}
