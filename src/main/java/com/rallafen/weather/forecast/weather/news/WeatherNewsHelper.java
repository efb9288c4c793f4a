package com.rallafen.weather.forecast.weather.news;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.utility.SharedPreference;

import java.util.Calendar;

/**
 * The daily weather news: schedules each showing (an alarm at {@link #NEWS_HOUR}, received by
 * {@link ShowReceiver}), counts the showings, tells when the card offers to turn the news off,
 * and keeps the screen-state receiver registered for ScreenSer.
 */
public class WeatherNewsHelper {

    /** The hour of the day at which the news is shown. */
    public static final int NEWS_HOUR = 8;
    /** From this many showings on, the card tells how to turn the news off. */
    private static final int SHOWINGS_BEFORE_TURN_OFF_HINT = 3;
    private static final String KEY_SHOWN_COUNT = "KEY_WEATHER_NEWS_SHOWN_COUNT";

    private static ScrStateRecver screenReceiver;

    /** Sets the alarm for the next NEWS_HOUR; only while subscribed. */
    public static void scheduleNext(Context context) {
        if (!NewsSubscriber.isSubscribed(context)) return;
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, NEWS_HOUR);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis()) next.add(Calendar.DAY_OF_YEAR, 1);
        alarmManager(context).set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), showing(context));
    }

    public static void cancelSchedule(Context context) {
        alarmManager(context).cancel(showing(context));
    }

    /** Counts this showing. */
    public static void updateLastShown(Context context) {
        SharedPreference.setInt(context, KEY_SHOWN_COUNT, SharedPreference.getInt(context, KEY_SHOWN_COUNT, 0) + 1);
    }

    public static boolean shouldShowTurnOffFeature(Context context) {
        return SharedPreference.getInt(context, KEY_SHOWN_COUNT, 0) >= SHOWINGS_BEFORE_TURN_OFF_HINT;
    }

    public static void registerScreenReceiver(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScrStateRecver();
        context.registerReceiver(screenReceiver, filter);
    }

    /** Throws when no receiver is registered. */
    public static void unregisterScreenReceiver(Context context) {
        ScrStateRecver receiver = screenReceiver;
        screenReceiver = null;
        context.unregisterReceiver(receiver);
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent showing(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, ShowReceiver.class),
                WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Shows the news when its alarm goes off: the card over the lock screen while the device is
     * locked, else the dialog with freshly loaded weather.
     */
    public static class ShowReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!NewsSubscriber.isSubscribed(context)) return;
            KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguard.isKeyguardLocked()) {
                context.startActivity(new Intent(context, DateNewsScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                context.startService(new Intent(context, FetchInfoServ.class));
                updateLastShown(context);
                scheduleNext(context);
            }
        }
    }
}
