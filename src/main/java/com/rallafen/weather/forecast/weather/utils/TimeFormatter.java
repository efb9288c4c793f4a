package com.rallafen.weather.forecast.weather.utils;

import android.content.Context;

import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats times of a place whose offset from UTC is known in milliseconds.
 */
public class TimeFormatter {

    /** The time now at the given offset from UTC, for example formatTime(3_600_000, "HH:mm"). */
    public static String formatTime(int offsetMillis, String pattern) {
        return formatTime(System.currentTimeMillis(), offsetMillis, pattern);
    }

    /** The instant epochMillis as shown at the given offset from UTC. */
    public static String formatTime(long epochMillis, int offsetMillis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochMillis + offsetMillis));
    }

    /** The locale's day and month pattern (such as "MMM dd"), to follow "EEE, " in a date. */
    public static String getDatePattern(Context context, long time) {
        return android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMdd");
    }

    /** Today's date at the given offset from UTC, such as "Mon, Jan 05". */
    public static String getDateText(Context context, int offsetMillis) {
        return formatTime(offsetMillis, "EEE, " + getDatePattern(context, System.currentTimeMillis()));
    }

    /**
     * The place's offset from UTC now, in milliseconds: from its time zone (with summer time), or
     * else from the forecast's offset in hours.
     */
    public static int getOffsetMillis(WeatherEntity weather) {
        if (weather.getTimezone() != null) {
            return TimeZone.getTimeZone(weather.getTimezone()).getOffset(System.currentTimeMillis());
        }
        try {
            return (int) (Float.parseFloat(weather.getOffset()) * 3600000);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
