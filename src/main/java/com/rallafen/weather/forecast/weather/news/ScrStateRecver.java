/*
 * Broadcast receiver whose onReceive does nothing, so every broadcast delivered to it is ignored.
 */
package com.rallafen.weather.forecast.weather.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScrStateRecver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
