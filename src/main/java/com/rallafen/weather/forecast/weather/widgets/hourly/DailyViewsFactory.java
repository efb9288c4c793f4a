/*
 * Builds the rows of a widget's daily forecast list. The base class loads the days from the
 * widget's cached forecast, and each row shows the weekday name, a weather icon, and the high and
 * low temperatures, with the day's time read in the forecast place's time zone. Subclasses can
 * swap the row layout by overriding getRowLayout, as the transparent widget does.
 */
package com.rallafen.weather.forecast.weather.widgets.hourly;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.rallafen.weather.forecast.weather.models.weather.DataDay;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.utils.TimeFormatter;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.realtimeforecast.weather.R;

import java.util.List;

/**
 * Rows of a widget's daily list: the days of the cached forecast of the widget's place.
 */
public class DailyViewsFactory extends ForecastRowsFactory<DataDay> {

    public DailyViewsFactory(Context context, Intent intent) {
        super(context, intent);
    }

    /** The layout of one row. */
    protected int getRowLayout() {
        return R.layout.view_widget_item_daily;
    }

    @Override
    protected List<DataDay> rowsOf(WeatherEntity weather) {
        // A forecast with no daily block, or a daily block with null data, gives null, which the
        // base class treats as no rows.
        return weather.getDaily() == null ? null : weather.getDaily().getData();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        DataDay day = rows.get(position);
        // The forecast time is in epoch seconds, and multiplying by 1000 gives milliseconds, the
        // unit TimeZone.getOffset takes; for example, 1700000000 becomes 1700000000000.
        long time = day.getTime() * 1000L;
        RemoteViews row = new RemoteViews(context.getPackageName(), getRowLayout());
        // The offset is taken at that instant, so a daylight-saving change between days is
        // followed, and "EEEE" asks the formatter for the full weekday name.
        row.setTextViewText(R.id.rtimetv_item_day, TimeFormatter.formatTime(time, timeZone.getOffset(time), "EEEE"));
        row.setImageViewResource(R.id.rtimeiv_item_icon, WeatherUtils.getWeatherIcon(day.getSummary(), day.getIcon()));
        row.setTextViewText(R.id.rtimetv_item_temp_max, temperature(day.getTemperatureMax()));
        row.setTextViewText(R.id.rtimetv_item_temp_min, temperature(day.getTemperatureMin()));
        // An empty fill-in intent makes the row clickable while adding no extras to the list's
        // click template.
        row.setOnClickFillInIntent(R.id.rtimell_widget_item, new Intent());
        return row;
    }
}
