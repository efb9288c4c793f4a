/*
 * Draws a 5x4 home-screen weather widget for one saved or current location. updateWidget finds the
 * widget's address, cancels any load still pending in loadTask, and starts a LoadWeatherTask that
 * reads weather for the location key off the main thread and hands the result to the inherited
 * onWeatherLoaded. populateViews fills the RemoteViews either from a WeatherEntity or with "--"
 * placeholders, starts a network refresh when data is stale or missing, wires the click intents,
 * and pushes the views to the AppWidgetManager. When no address resolves, buildEmptyViews is shown
 * instead. The inherited fields locationResolver, timeFormat, temperatureUnit and locationCount
 * steer all of these.
 */
package com.rallafen.weather.forecast.weather.widgets.hourly;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.rallafen.weather.forecast.weather.utils.BackgroundResolver;
import com.rallafen.weather.forecast.weather.utils.TimeFormatter;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.activities.ConfigScreen;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.weather.DataDay;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.widgets.LocationResolver;
import com.rallafen.weather.forecast.weather.widgets.WidgetHelper;
import com.rallafen.weather.forecast.weather.widgets.base.BaseWidgetProvider;
import com.realtimeforecast.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_5x4 extends BaseWidgetProvider {
    /**
     * Holds the most recently started load. updateWidget cancels it before it starts the next one,
     * so only the newest task delivers a result.
     */
    private LoadWeatherTask loadTask = null;

    /**
     * The checks run in order and the first match wins. A device that passes both the Note8 and
     * the S8 test gets the Note8 layout, and the plain layout is the fallback.
     */
    public int chooseLayout(Context context) {
        if (isNote8(context)) {
            return R.layout.view_widget_5x4_note8;
        } else if (isS8(context)) {
            return R.layout.view_widget_5x4_s8;
        } else if (useHlLayout(context)) {
            return R.layout.view_widget_5x4_hl;
        }
        return R.layout.view_widget_5x4;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    @Override
    public Class getProviderClass() {
        return WidgetProvider_5x4.class;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // Created lazily and then reused. LoadWeatherTask.doInBackground reads the same field, so
        // it must be set before the task executes.
        if (locationResolver == null) {
            locationResolver = new LocationResolver();
        }
        // The address comes from the location index stored for this widget id.
        Address address = locationResolver.getAddress(context, WidgetHelper.getLocationIndex(context, widgetId), widgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), chooseLayout(context));
        // Without an address no load starts, and the widget shows the empty layout that opens
        // ConfigScreen.
        if (address == null) {
            appWidgetManager.updateAppWidget(widgetId, buildEmptyViews(context, widgetId));
            return;
        }
        String locationKey = WeatherUtils.getLocationKey(Double.valueOf(address.getGeometry().getLocation().getLat()), Double.valueOf(address.getGeometry().getLocation().getLng()));

        // An AsyncTask cancelled before it finishes runs onCancelled instead of onPostExecute, so
        // a stale result never reaches onWeatherLoaded.
        AsyncTask asyncTask = loadTask;
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }

        loadTask = new LoadWeatherTask(
                context,
                appWidgetManager,
                widgetId,
                views,
                address,
                locationKey
        );
        // The string argument is ignored. doInBackground only uses the fields captured in the
        // constructor.
        loadTask.execute("");
    }

    @Override
    protected void populateViews(
            Context context,
            AppWidgetManager appWidgetManager,
            int widgetId,
            RemoteViews views,
            Address address,
            String cacheKey,
            WeatherEntity weatherEntity) {
        prepareViews(views);

        // The device clock and time zone fill the header first. When weather exists, the clock and
        // date are redrawn below for the location's zone.
        views.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.rtimetv_widget_hour_type, "");
        // The 12-hour form splits the AM/PM marker into its own view. In 24-hour mode that view
        // stays empty.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.rtimetv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        applyDefaultTimeZone(views);
        views.setTextViewText(R.id.rtimetv_widget_date, formatDate(context, TimeZone.getDefault().getID()));
        views.setTextViewText(R.id.rtimetv_widget_address_name, address.getFormatted_address());

        // An empty icon string asks BackgroundResolver for its default background, which stays in
        // place when there is no data.
        views.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(""));
        boolean isLoading;
        if (weatherEntity != null) {
            // Index 0 of the daily list is treated as today, which supplies sunrise, sunset and
            // the min and max temperatures.
            DataDay dataDay = weatherEntity.getDaily().getData().get(0);
            int offsetMillis = 0;

            // The reported offset is replaced by the device zone (current location) or the location's zone, DST included
            try {
                // The reported offset is in hours, so "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms.
                // If parsing throws, the zone lookup is skipped too and offsetMillis stays 0. If
                // it succeeds, a branch below always overwrites it.
                offsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0f * 60.0f * 1000.0f);
                if (address.isCurrentAddress) {
                    int rawOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        rawOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    offsetMillis = rawOffset;
                } else {
                    // TimeZone.getTimeZone falls back to GMT for an unknown ID. A zone with a +1 h
                    // raw offset that is in daylight time then yields 3,600,000 + 3,600,000 =
                    // 7,200,000 ms.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int rawOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        rawOffset += timeZone.getDSTSavings();
                    }
                    offsetMillis = rawOffset;
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // Overwrites the device-zone date set above with the date in the location's own zone.
            views.setTextViewText(R.id.rtimetv_widget_date, formatDate(context, weatherEntity.getTimezone()));
            // Humidity arrives as a fraction: 0.634 × 100 = 63.4, which rounds to "63%".
            views.setTextViewText(R.id.rtimetv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0d)) + "%");
            views.setTextViewText(R.id.rtimetv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            views.setTextViewText(R.id.rtimetv_widget_address_name, address.getFormatted_address());
            views.setTextViewText(R.id.rtimetv_widget_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.rtimeiv_widget_summary, WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            views.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(weatherEntity.getCurrently().getIcon()));

            if (timeFormat.equals("12h")) {
                // Sunrise and sunset are in epoch seconds, so they are multiplied by 1000 to get
                // milliseconds, then shifted by offsetMillis.
                views.setTextViewText(R.id.rtimetv_sunrise, TimeFormatter.formatTime(dataDay.getSunriseTime() * 1000L, offsetMillis, "hh:mm a"));
                views.setTextViewText(R.id.rtimetv_sunset, TimeFormatter.formatTime(dataDay.getSunsetTime() * 1000L, offsetMillis, "hh:mm a"));
                // The header clock uses the same offset as sunrise and sunset, so all three times
                // agree on the zone.
                views.setTextViewText(R.id.rtimetv_widget_hour, TimeFormatter.formatTime(offsetMillis, "hh:mm"));
                views.setTextViewText(R.id.rtimetv_widget_hour_type, TimeFormatter.formatTime(offsetMillis, "a"));
            } else {
                views.setTextViewText(R.id.rtimetv_sunrise, TimeFormatter.formatTime(dataDay.getSunriseTime() * 1000L, offsetMillis, "HH:mm"));
                views.setTextViewText(R.id.rtimetv_sunset, TimeFormatter.formatTime(dataDay.getSunsetTime() * 1000L, offsetMillis, "HH:mm"));
                views.setTextViewText(R.id.rtimetv_widget_hour, TimeFormatter.formatTime(offsetMillis, "HH:mm"));
                views.setTextViewText(R.id.rtimetv_widget_hour_type, "");

            }

            applyTimeZone(views, weatherEntity.getTimezone());
            // Only the Celsius path goes through fahrenheitToCelsius; in Fahrenheit the values are only
            // rounded.
            if (temperatureUnit.equals("C")) {
                // The Fahrenheit value is rounded before conversion and the Celsius result is
                // rounded again. For example, 71.6 becomes 72 before fahrenheitToCelsius runs.
                views.setTextViewText(R.id.rtimetv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.rtimetv_widget_temp_unit, "C");
                views.setTextViewText(R.id.rtimetv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.rtimetv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.rtimetv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                views.setTextViewText(R.id.rtimetv_widget_temp_unit, "F");
                views.setTextViewText(R.id.rtimetv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.rtimetv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }
            // Clears any bitmap previously set on the background image view.
            views.setImageViewBitmap(R.id.rtimeiv_background_widget, null);

            // The result looks like "(type) 40%" for a probability of "0.4". When there is no
            // precipitation type, it is just " 40%".
            StringBuilder sb = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                sb.append("(");
                sb.append(WeatherUtils.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType()));
                sb.append(")");
            }
            try {
                sb.append(" ");
                // A null probability counts as "0". The int cast truncates rather than rounds, so
                // 0.289 shows as 28.
                String probability = weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability();
                // An unparseable probability string is caught below and shown as 0.
                sb.append((int) (Float.parseFloat(probability) * 100.0f));
            } catch (NumberFormatException unused) {
                sb.append(" 0");
            }
            sb.append("%");
            views.setTextViewText(R.id.rtimetv_rain_probability, sb.toString());

            views.setTextViewText(R.id.rtimetv_wind, WeatherUtils.formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // Data older than 30 minutes is refreshed when online
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                // The request is only started here. The stale values set above stay on screen
                // until it completes.
                requestWeatherUpdate(context, address, null);
            }

            // Binds the hourly and daily collection views, then records that this widget was
            // refreshed.
            bindListViews(context, views, widgetId);
            WeatherUtils.markWidgetUpdated(context, widgetId);
            isLoading = false;
        } else {
            // The spinner shows only when this call starts a new request. If the location key is
            // already loading, or the device is offline, the refresh button shows instead.
            if (WidgetHelper.loadingLocations.contains(cacheKey) || !UtilsLib.isNetworkConnect(context)) {
                isLoading = false;
            } else {
                requestWeatherUpdate(context, address, null);
                isLoading = true;
            }

            // Every data view gets a placeholder, so no values from an earlier render stay visible
            // in the reused layout.
            views.setTextViewText(R.id.rtimetv_widget_address_name, "--");
            views.setTextViewText(R.id.rtimetv_widget_summary, "--");
            views.setTextViewText(R.id.rtimetv_humidity, "--");
            views.setTextViewText(R.id.rtimetv_uv_index, "--");
            views.setTextViewText(R.id.rtimetv_wind, "--");
            views.setTextViewText(R.id.rtimetv_rain_probability, "--");
            views.setTextViewText(R.id.rtimetv_temp_max, "--");
            views.setTextViewText(R.id.rtimetv_temp_min, "--");
            views.setTextViewText(R.id.rtimetv_sunrise, "--");
            views.setTextViewText(R.id.rtimetv_sunset, "--");
            views.setImageViewResource(R.id.rtimeiv_widget_summary, WeatherUtils.getWeatherIcon(""));
            views.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(""));
            views.setTextViewText(R.id.rtimetv_widget_temperature, "--");
            views.setTextViewText(R.id.rtimetv_widget_temp_unit, "");
        }

        // Each action intent carries the widget id, which lets the handler know which widget was
        // tapped.
        PendingIntent nextIntent = buildActionIntent(context, widgetId, "com.realtimeforecast.weatherWIDGET_NEXT");
        PendingIntent previousIntent = buildActionIntent(context, widgetId, "com.realtimeforecast.weatherWIDGET_PREVIOUS");
        PendingIntent refreshIntent = buildActionIntent(context, widgetId, "com.realtimeforecast.weatherWIDGET_REFRESH");
        PendingIntent hourlyIntent = buildActionIntent(context, widgetId, "com.realtimeforecast.weather.WIDGET_HOURLY_NEXT");
        PendingIntent dailyIntent = buildActionIntent(context, widgetId, "com.realtimeforecast.weather.WIDGET_DAILY_NEXT");

        views.setOnClickPendingIntent(R.id.rtimeiv_next_widget, nextIntent);
        views.setOnClickPendingIntent(R.id.rtimeiv_previous_widget, previousIntent);
        views.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget, refreshIntent);
        // For the two lists these are templates. Each list item's fill-in intent is merged into
        // them, which yields one hourly and one daily action per item.
        views.setPendingIntentTemplate(R.id.rtimewidget_hourly_list, hourlyIntent);
        views.setPendingIntentTemplate(R.id.rtimewidget_daily_list, dailyIntent);
        views.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));

        // With one location or none there is nothing to switch to, so both arrows are hidden.
        if (locationCount <= 1) {
            views.setViewVisibility(R.id.rtimeiv_next_widget, View.GONE);
            views.setViewVisibility(R.id.rtimeiv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.rtimeiv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.rtimeiv_previous_widget, View.VISIBLE);
        }

        if (WidgetHelper.isRefreshing(widgetId)) {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.GONE);
        }
        // Applied after the refresh-state check, so a load started in this call shows the spinner
        // even when WidgetHelper reports no refresh.
        if (isLoading) {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        }
        Intent intent = new Intent(context, ConfigScreen.class);
        // PendingIntents are matched by action but not by extras. Setting the widget id as the
        // action keeps one distinct intent per widget, even though the request code is always 0
        // and FLAG_UPDATE_CURRENT is used.
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rtimerl_widget, PendingIntent.getActivity(context, 0, intent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)));

        // Nothing reaches the home screen until this call. Every view change above only edits the
        // local RemoteViews.
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Captures everything needed to render, then loads weather on a worker thread. Rendering
     * happens on the main thread in onPostExecute.
     */
    private class LoadWeatherTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private Address address;
        private int widgetId;
        private RemoteViews views;
        private String locationKey;
        private AppWidgetManager manager;

        public LoadWeatherTask(Context context,
                               AppWidgetManager manager,
                               int widgetId,
                               RemoteViews views,
                               Address address,
                               String locationKey) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // Uses the shared locationResolver that updateWidget set before it started this task.
            return locationResolver.loadWeather(
                    context,
                    locationKey
            );
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            // Hands all the captured values to the inherited onWeatherLoaded, including a null
            // result when nothing was found.
            onWeatherLoaded(
                    context,
                    manager,
                    widgetId,
                    views,
                    address,
                    locationKey,
                    result
            );
        }
    }

    /**
     * Shown when no address resolves. It gives only the device date and time, in the chosen
     * 12-hour or 24-hour form.
     */
    public RemoteViews buildEmptyViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        // The date pattern is "EEE, " followed by the locale-dependent pattern from TimeFormatter,
        // so the weekday comes first.
        views.setTextViewText(R.id.rtimetv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + TimeFormatter.getDatePattern(context, System.currentTimeMillis())));
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.rtimetv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.rtimetv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, ConfigScreen.class);
        intent.setAction(String.valueOf(widgetId));
        // Unlike the main widget tap, this intent passes the widget id as the "appWidgetId" extra
        // rather than an address, and leaves out FLAG_ACTIVITY_CLEAR_TASK.
        intent.putExtra("appWidgetId", widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.rtimell_widget_empty, PendingIntent.getActivity(context, 0, intent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)));
        return views;
    }

}
