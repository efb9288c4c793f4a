package com.rallafen.weather.forecast.weather.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.rallafen.weather.forecast.weather.receiver.AlarmOngoingNotifi;
import com.rallafen.weather.forecast.weather.service.NotiSrv;
import com.rallafen.weather.forecast.weather.service.TimerSrv;
import com.realtimeforecast.weather.R;

import java.util.Calendar;

/**
 * The app's notifications: the ongoing weather notification (posted by NotiSrv and refreshed
 * every half hour through AlarmOngoingNotifi), the daily one (posted by TimerSrv, which an alarm
 * starts each day at {@link #DAILY_NOTIFICATION_HOUR}), and the one a service shows while it
 * works in the foreground.
 */
public class NotificationUtils {

    public static final int ONGOING_NOTIFICATION_ID = 1122;
    public static final int DAILY_NOTIFICATION_ID = 1100;
    public static final int LOCK_SCREEN_SERVICE_ID = 112255;
    /** The hour of the day at which the daily notification is posted. */
    public static final int DAILY_NOTIFICATION_HOUR = 7;
    private static final String SERVICE_CHANNEL_ID = "ServiceChannel";

    /** Posts the ongoing notification, or refreshes it with fresh data, and keeps it refreshed. */
    public static void showOngoingNotification(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, NotiSrv.class));
        alarmManager(context).setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR,
                AlarmManager.INTERVAL_HALF_HOUR, ongoingAlarm(context));
    }

    public static void cancelOngoingNotification(Context context) {
        alarmManager(context).cancel(ongoingAlarm(context));
        cancel(context);
    }

    /** Removes the ongoing notification. */
    public static void cancel(Context context) {
        NotificationManagerCompat.from(context).cancel(ONGOING_NOTIFICATION_ID);
    }

    /** Starts TimerSrv every day at DAILY_NOTIFICATION_HOUR, from the next one on. */
    public static void enableDailyNotification(Context context) {
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, DAILY_NOTIFICATION_HOUR);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis()) next.add(Calendar.DAY_OF_YEAR, 1);
        alarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, dailyAlarm(context));
    }

    public static void cancelDailyNotification(Context context) {
        alarmManager(context).cancel(dailyAlarm(context));
        NotificationManagerCompat.from(context).cancel(DAILY_NOTIFICATION_ID);
    }

    /** Puts the service in the foreground with a quiet notification, as a service started with startForegroundService must. */
    public static void startForeground(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(SERVICE_CHANNEL_ID,
                    service.getString(R.string.rtimetxt_channel_service), NotificationManager.IMPORTANCE_MIN));
        }
        Notification notification = new NotificationCompat.Builder(service, SERVICE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_weather)
                .setContentTitle(service.getString(R.string.rtimeapp_name))
                .setContentText(service.getString(R.string.rtimetxt_service_working))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
        service.startForeground(id, notification);
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent ongoingAlarm(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmOngoingNotifi.class),
                WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static PendingIntent dailyAlarm(Context context) {
        Intent intent = new Intent(context, TimerSrv.class).putExtra("HOUR_OF_DAY", DAILY_NOTIFICATION_HOUR);
        int flags = WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.getForegroundService(context, 0, intent, flags)
                : PendingIntent.getService(context, 0, intent, flags);
    }
}
