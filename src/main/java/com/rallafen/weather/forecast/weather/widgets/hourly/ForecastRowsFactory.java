/*
 * Supplies the rows of a widget's scrolling forecast list to the launcher through
 * RemoteViewsService. The widget id is read from the intent at construction. Each onDataSetChanged
 * clears the rows and loads that widget's cached forecast through LocationResolver; if the
 * subclass's rowsOf finds rows, it copies them and switches timeZone to the forecast's zone.
 * Subclasses build each row in getViewAt from rows and timeZone, and format temperatures with
 * temperature. Rows exist only after a refresh has run.
 */
package com.rallafen.weather.forecast.weather.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.widgets.LocationResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Rows of a widget's forecast list, taken from the cached forecast of the widget's place and shown
 * in that place's time zone.
 */
public abstract class ForecastRowsFactory<T> implements RemoteViewsService.RemoteViewsFactory {
    protected final Context context;
    private final int appWidgetId;
    /**
     * Emptied on each refresh and on destroy; getCount and the subclasses' getViewAt read it, so a
     * position must be below its size.
     */
    protected final List<T> rows = new ArrayList<>();
    /**
     * Stays the device's zone until a forecast with rows is loaded; a refresh that finds no rows
     * keeps the zone from the last successful load.
     */
    protected TimeZone timeZone = TimeZone.getDefault();

    protected ForecastRowsFactory(Context context, Intent intent) {
        this.context = context;
        // Without the extra, the id is INVALID_APPWIDGET_ID, and that value is passed to the
        // loader as is.
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /** The rows of the forecast, or null when it has none. */
    protected abstract List<T> rowsOf(WeatherEntity weather);

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Cleared first, so a missing forecast or one without rows shows an empty list rather than
        // stale rows.
        rows.clear();
        WeatherEntity weather = new LocationResolver().loadWidgetWeather(context, appWidgetId);
        List<T> data = weather == null ? null : rowsOf(weather);
        if (data != null) {
            // weather is non-null here because data is. An unknown zone ID makes
            // TimeZone.getTimeZone fall back to GMT.
            timeZone = TimeZone.getTimeZone(weather.getTimezone());
            rows.addAll(data);
        }
    }

    @Override
    public void onDestroy() {
        rows.clear();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    /** A °F temperature as shown in the unit of the settings, such as "21°". */
    protected String temperature(double fahrenheit) {
        // The Celsius path rounds before converting and again after: 69.6 °F is first rounded to
        // 70, so the Celsius figure comes from the whole-degree value, while the °F path shows
        // "70°".
        if (WeatherUtils.isFahrenheit(context)) {
            return Math.round(fahrenheit) + "°";
        }
        return Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(fahrenheit))) + "°";
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading row.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; every row uses one view type.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
