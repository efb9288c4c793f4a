package com.rallafen.weather.forecast.weather.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.rallafen.weather.forecast.weather.models.weather.DataDay;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.utils.TimeFormatter;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.widgets.LocationResolver;
import com.realtimeforecast.weather.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Rows of a widget's daily list: the days of the cached forecast of the widget's place.
 */
public class DailyViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    private final int appWidgetId;
    private final List<DataDay> days = new ArrayList<>();
    private TimeZone timeZone = TimeZone.getDefault();

    public DailyViewsFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /** The layout of one row. */
    protected int getRowLayout() {
        return R.layout.view_widget_item_daily;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        days.clear();
        WeatherEntity weather = new LocationResolver().loadWidgetWeather(context, appWidgetId);
        if (weather != null && weather.getDaily() != null && weather.getDaily().getData() != null) {
            timeZone = TimeZone.getTimeZone(weather.getTimezone());
            days.addAll(weather.getDaily().getData());
        }
    }

    @Override
    public void onDestroy() {
        days.clear();
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        DataDay day = days.get(position);
        long time = day.getTime() * 1000L;
        RemoteViews row = new RemoteViews(context.getPackageName(), getRowLayout());
        row.setTextViewText(R.id.rtimetv_item_day, TimeFormatter.formatTime(time, timeZone.getOffset(time), "EEEE"));
        row.setImageViewResource(R.id.rtimeiv_item_icon, WeatherUtils.getWeatherIcon(day.getSummary(), day.getIcon()));
        row.setTextViewText(R.id.rtimetv_item_temp_max, HourlyViewsFactory.temperature(context, day.getTemperatureMax()));
        row.setTextViewText(R.id.rtimetv_item_temp_min, HourlyViewsFactory.temperature(context, day.getTemperatureMin()));
        row.setOnClickFillInIntent(R.id.rtimell_widget_item, new Intent());
        return row;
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
