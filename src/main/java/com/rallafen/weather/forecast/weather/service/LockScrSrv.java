package com.rallafen.weather.forecast.weather.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.rallafen.weather.forecast.weather.receiver.ClckRecver;
import com.rallafen.weather.forecast.weather.utils.NotificationUtils;

/**
 * Runs while the weather lock screen is turned on and keeps {@link ClckRecver} registered for the
 * screen coming on (that broadcast can only be received by a registered receiver); ClckRecver
 * then shows the lock screen.
 */
public class LockScrSrv extends Service {

    private final ClckRecver screenOnReceiver = new ClckRecver();

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationUtils.startForeground(this, NotificationUtils.LOCK_SCREEN_SERVICE_ID);
        registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOnReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
