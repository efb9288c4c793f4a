/*
 * Sticky service that keeps a screen receiver registered through WeatherNewsHelper while it runs
 * and unregisters it when destroyed.
 */
package com.rallafen.weather.forecast.weather.news;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ScreenSer extends Service {

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            // Errors from unregistering, such as none being registered, are ignored.
            WeatherNewsHelper.unregisterScreenReceiver(this);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Unregistering first leaves one registration however many start commands arrive.
            // START_STICKY asks the system to recreate the service after it is killed.
            WeatherNewsHelper.unregisterScreenReceiver(this);
        } catch (Exception e) {

        }
        WeatherNewsHelper.registerScreenReceiver(this);
        return START_STICKY;
    }
}
