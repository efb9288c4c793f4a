/*
 * Shows the daily forecast of one place by reusing ForecastFragment's screen. The inherited
 * onCreateView inflates the list, reads the cached weather and calls titleRes and rows; this
 * subclass supplies the daily title and one row per day. Because register is overridden, the home
 * screen's dailyFragment field is set instead of forecastFragment.
 */
package com.rallafen.weather.forecast.weather.fragments;

import android.content.Context;

import com.rallafen.weather.forecast.weather.HomeScreen;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.weather.DataDay;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.realtimeforecast.weather.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The daily forecast of one place: each day with its summary and its low and high.
 */
public class DailyFragment extends ForecastFragment {

    /**
     * The place goes into the "ADDRESS" argument, which the inherited onCreate reads with
     * requireArguments; a bare constructor would make it throw.
     */
    public static DailyFragment newInstance(Address address) {
        return withAddress(new DailyFragment(), address);
    }

    @Override
    protected void register(HomeScreen home) {
        // Replaces the parent's register, so forecastFragment on the home screen is left as it
        // was.
        home.dailyFragment = this;
    }

    @Override
    protected int titleRes() {
        return R.string.rtimelbl_daily;
    }

    @Override
    protected List<Row> rows(Context context, WeatherEntity weather) {
        List<Row> rows = new ArrayList<>();
        if (weather.getDaily() == null || weather.getDaily().getData() == null) {
            // With no daily block the adapter gets an empty list, and the screen shows only its
            // title.
            return rows;
        }
        // One formatter serves every row; with the place's time zone, each label shows the place's
        // own date rather than the device's.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
        if (weather.getTimezone() != null) {
            dayFormat.setTimeZone(TimeZone.getTimeZone(weather.getTimezone()));
        }
        for (DataDay day : weather.getDaily().getData()) {
            // Day times are seconds, so 1700000000 becomes 1700000000000 ms; unlike the hourly
            // rows, every day is listed, past ones included.
            rows.add(new Row(dayFormat.format(new Date(day.getTime() * 1000L)),
                    WeatherUtils.translateSummary(day.getSummary(), context),
                    WeatherUtils.temperatureText(context, day.getTemperatureMin()) + " / "
                            + WeatherUtils.temperatureText(context, day.getTemperatureMax()),
                    WeatherUtils.getWeatherIcon(day.getIcon())));
        }
        return rows;
    }
}
