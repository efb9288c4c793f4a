package com.rallafen.weather.forecast.weather.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.rallafen.weather.forecast.weather.models.weather.DataHour;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.utils.TimeFormatter;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.widgets.LocationResolver;
import com.realtimeforecast.weather.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Rows of a widget's hourly list: the next 24 hours of the cached forecast of the widget's place.
 */
public class HourlyViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final int HOURS = 24;
    private final Context context;
    private final int appWidgetId;
    private final List<DataHour> hours = new ArrayList<>();
    private TimeZone timeZone = TimeZone.getDefault();

    public HourlyViewsFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        hours.clear();
        WeatherEntity weather = new LocationResolver().loadWidgetWeather(context, appWidgetId);
        if (weather == null || weather.getHourly() == null || weather.getHourly().getData() == null) {
            return;
        }
        timeZone = TimeZone.getTimeZone(weather.getTimezone());
        long hourStart = System.currentTimeMillis() / 3_600_000L * 3_600L;
        for (DataHour hour : weather.getHourly().getData()) {
            if (hour.getTime() >= hourStart && hours.size() < HOURS) {
                hours.add(hour);
            }
        }
    }

    @Override
    public void onDestroy() {
        hours.clear();
    }

    @Override
    public int getCount() {
        return hours.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        DataHour hour = hours.get(position);
        long time = hour.getTime() * 1000L;
        String pattern = WeatherUtils.is12HourFormat(context) ? "hh:mm a" : "HH:mm";
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.view_widget_item_hourly);
        row.setTextViewText(R.id.rtimetv_item_time, TimeFormatter.formatTime(time, timeZone.getOffset(time), pattern));
        row.setImageViewResource(R.id.rtimeiv_item_icon, WeatherUtils.getWeatherIcon(hour.getSummary(), hour.getIcon()));
        row.setTextViewText(R.id.rtimetv_item_temperature, temperature(context, hour.getTemperature()));
        row.setOnClickFillInIntent(R.id.rtimell_widget_item, new Intent());
        return row;
    }

    /** A °F temperature as shown in the unit of the settings, such as "21°". */
    static String temperature(Context context, double fahrenheit) {
        if (WeatherUtils.isFahrenheit(context)) {
            return Math.round(fahrenheit) + "°";
        }
        return Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(fahrenheit))) + "°";
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
