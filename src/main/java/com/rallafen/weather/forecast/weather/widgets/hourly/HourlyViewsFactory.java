/*
 * Builds the rows of a widget's hourly forecast list. From the cached forecast's hourly data, it
 * keeps up to 24 entries starting at the current hour, and each row shows that hour's time in the
 * forecast place's zone, a weather icon and the temperature. The time pattern follows the app's
 * 12- or 24-hour setting, read again for each row.
 */
package com.rallafen.weather.forecast.weather.widgets.hourly;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.rallafen.weather.forecast.weather.models.weather.DataHour;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.utils.TimeFormatter;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.realtimeforecast.weather.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a widget's hourly list: the next 24 hours of the cached forecast of the widget's place.
 */
public class HourlyViewsFactory extends ForecastRowsFactory<DataHour> {
    private static final int HOURS = 24;

    public HourlyViewsFactory(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected List<DataHour> rowsOf(WeatherEntity weather) {
        // A missing hourly block or missing data gives null, which the base class turns into an
        // empty list.
        if (weather.getHourly() == null || weather.getHourly().getData() == null) {
            return null;
        }
        List<DataHour> hours = new ArrayList<>();
        // Truncates now to the start of the hour in epoch seconds. At 1700001234567 ms, dividing
        // by 3600000 gives 472222, and multiplying by 3600 gives 1699999200 s, so an entry for the
        // hour already under way is still shown.
        long hourStart = System.currentTimeMillis() / 3_600_000L * 3_600L;
        for (DataHour hour : weather.getHourly().getData()) {
            // Entries before that hour are skipped, and only the first 24 matches are kept in the
            // data's order; the loop scans to the end without adding more.
            if (hour.getTime() >= hourStart && hours.size() < HOURS) {
                hours.add(hour);
            }
        }
        return hours;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        DataHour hour = rows.get(position);
        long time = hour.getTime() * 1000L;
        // "hh:mm a" gives a time such as "03:00 PM", and "HH:mm" gives "15:00".
        String pattern = WeatherUtils.is12HourFormat(context) ? "hh:mm a" : "HH:mm";
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.view_widget_item_hourly);
        row.setTextViewText(R.id.rtimetv_item_time, TimeFormatter.formatTime(time, timeZone.getOffset(time), pattern));
        row.setImageViewResource(R.id.rtimeiv_item_icon, WeatherUtils.getWeatherIcon(hour.getSummary(), hour.getIcon()));
        row.setTextViewText(R.id.rtimetv_item_temperature, temperature(hour.getTemperature()));
        row.setOnClickFillInIntent(R.id.rtimell_widget_item, new Intent());
        return row;
    }
}
