package com.rallafen.weather.forecast.weather.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.receiver.ClckRecver;
import com.rallafen.weather.forecast.weather.utils.NotificationUtils;

/**
 * Runs while the weather lock screen is turned on and keeps {@link ClckRecver} registered for the
 * screen coming on (that broadcast reaches only registered receivers); ClckRecver then shows the
 * lock screen. It stops itself when the lock screen tells that it was turned off there.
 */
public class LockScrSrv extends Service {

    private final ClckRecver screenOnReceiver = new ClckRecver();
    private final BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationUtils.startForeground(this, NotificationUtils.LOCK_SCREEN_SERVICE_ID);
        registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(unlockReceiver, new IntentFilter("com.realtimeforecast.weather.unlock"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOnReceiver);
        unregisterReceiver(unlockReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
