package com.rallafen.weather.forecast.weather.news;

import android.content.Context;
import android.content.Intent;

import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.Event;

import org.greenrobot.eventbus.EventBus;

/**
 * Whether the user gets the daily weather news. Subscribing schedules the next showing and starts
 * ScreenSer; unsubscribing cancels the schedule and stops it. Each change is posted on the
 * EventBus as {@link Event#WEATHER_NEWS_STATUS_CHANGED}.
 */
public class NewsSubscriber {

    private static final String KEY_SUBSCRIBED = "KEY_WEATHER_NEWS_SUBSCRIBED";

    public static boolean isSubscribed(Context context) {
        return PreferenceHelper.getBooleanSPR(KEY_SUBSCRIBED, context);
    }

    public static void subscribe(Context context) {
        setSubscribed(context, true);
    }

    public static void setSubscribed(Context context, boolean subscribed) {
        PreferenceHelper.saveBooleanSPR(KEY_SUBSCRIBED, subscribed, context);
        Intent screenService = new Intent(context, ScreenSer.class);
        if (subscribed) {
            WeatherNewsHelper.scheduleNext(context);
            context.startService(screenService);
        } else {
            WeatherNewsHelper.cancelSchedule(context);
            context.stopService(screenService);
        }
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
    }
}
