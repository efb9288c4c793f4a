/*
 * Draws a transparent home-screen weather widget. updateWidget resolves the address saved for a
 * widget id, then either shows a location-not-found view or starts a background fetch whose result
 * is handed to onWeatherLoaded on the main thread. populateViews, overriding the base provider,
 * fills the remote views with current conditions, today's high and low, local time and
 * precipitation, or with placeholder dashes when no weather is cached, and wires the refresh,
 * list-item and configuration taps. New data is requested when the cached data is missing or at
 * least 30 minutes old. The task field is shared by every widget id this provider instance
 * updates.
 */
package com.rallafen.weather.forecast.weather.widgets.transparent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.rallafen.weather.forecast.weather.utils.TimeFormatter;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.activities.ConfigScreen;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.widgets.LocationResolver;
import com.rallafen.weather.forecast.weather.widgets.WidgetHelper;
import com.rallafen.weather.forecast.weather.widgets.base.BaseWidgetProvider;
import com.realtimeforecast.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_4x3 extends BaseWidgetProvider {

    /**
     * Holds the most recent fetch for this provider instance, whatever widget id it serves;
     * updateWidget cancels it before starting another, so at most one fetch started here is
     * pending at a time.
     */
    private WeatherFetchTask task = null;

    @Override
    public void updateWidget(final Context context, final AppWidgetManager appWidgetManager,
            final int appWidgetId) {
        // The resolver is created lazily, on the first update that needs it, and kept for later
        // updates and for the fetch task.
        if (locationResolver == null) locationResolver = new LocationResolver();
        int locationIndex = WidgetHelper.getLocationIndex(context, appWidgetId);
        final Address address = locationResolver.getAddress(context, locationIndex, appWidgetId);

        final RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        String timeZone = formatDate(context, TimeZone.getDefault().getID());
        views.setTextViewText(R.id.rtimetv_widget_day, formatDate(context, timeZone));

        // With no resolvable address there is nothing to fetch, so the error layout is pushed at
        // once and no task is started.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildErrorViews(context, appWidgetId));
        } else {
            // The location key built from latitude and longitude is the same key later checked
            // against WidgetHelper.loadingLocations, so both must come from the same coordinates.
            final String location = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());

            // A cancelled AsyncTask does not reach onPostExecute, so a slower, older fetch cannot
            // overwrite the views with stale data.
            if (task != null) task.cancel(true);

            task = new WeatherFetchTask(context, appWidgetManager, appWidgetId, views, address,
                    location);
            // The string argument is ignored by doInBackground; only the values passed to the
            // constructor are used.
            task.execute("");
        }
    }

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_4x3.class;
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * The checks run in order and the first match wins, so a device that matches both the Note8
     * and S8 tests gets the Note8 layout, and the hl layout is used only when neither matches.
     */
    public int getLayoutId(Context context) {
        if (isNote8(context))
            return R.layout.view_widget_transparent_4x3_note8;
        else if (isS8(context))
            return R.layout.view_widget_transparent_4x3_s8;
        else if (useHlLayout(context))
            return R.layout.view_widget_transparent_4x3_hl;
        else
            return R.layout.view_widget_transparent_4x3;
    }

    @Override
    protected void populateViews(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, RemoteViews views, Address address, String location,
            WeatherEntity state) {

        // prepareViews runs first so every later setter works on views the base provider has
        // already reset.
        prepareViews(views);

        views.setTextViewText(R.id.rtimetv_address_name, address.getFormatted_address());
        boolean isUpdateData = false;
        if (state != null) {
            int timeZoneOffset = 0;
            try {
                // The offset is a number of hours, converted to milliseconds, so "5.5" becomes
                // 19,800,000. If parsing or any later step here throws, the value reached so far
                // is kept, 0 when parsing itself fails.
                timeZoneOffset = (int) (Float.parseFloat(state.getOffset()) * 60 * 60 * 1000);
                // The parsed offset is then replaced by the zone's current offset, including
                // daylight saving. For example, a raw offset of 3,600,000 with 3,600,000 of DST
                // savings in summer gives 7,200,000.
                if (address.isCurrentAddress) {
                    int currentOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                        currentOffset += TimeZone.getDefault().getDSTSavings();
                    if (timeZoneOffset != currentOffset)
                        timeZoneOffset = currentOffset;
                } else {
                    TimeZone timeZone = TimeZone.getTimeZone(state.getTimezone());
                    int currentOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime()))
                        currentOffset += timeZone.getDSTSavings();
                    if (timeZoneOffset != currentOffset)
                        timeZoneOffset = currentOffset;
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            views.setTextViewText(R.id.rtimetv_widget_day, formatDate(context, state.getTimezone()));
            views.setTextViewText(R.id.rtimetv_summary,
                    WeatherUtils.translateSummary(state.getCurrently().getSummary(), context));
            // Humidity is a fraction, so 0.63 becomes "63%".
            views.setTextViewText(R.id.rtimetv_humidity, String
                    .valueOf(Math.round(state.getCurrently().getHumidity() * 100)) + "%");
            views.setTextViewText(R.id.rtimetv_uv_index,
                    WeatherUtils.formatUvIndex(context, state.getCurrently().getUvIndex()));
            views.setImageViewResource(R.id.rtimeiv_summary, WeatherUtils.getWeatherIcon(state.getCurrently().getSummary(),
                    state.getCurrently().getIcon()));
            // Reading the first daily entry here and below assumes the daily data holds at least
            // one entry.
            views.setImageViewResource(R.id.rtimeiv_moon_phases,
                    WeatherUtils.getMoonPhaseIcon(Double.parseDouble(state.getDaily().getData().get(0).getMoonPhase())));

            // Stored temperatures are converted only for "C"; the value is rounded before
            // conversion and the result rounded again, and any other unit shows the stored value
            // rounded.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.rtimetv_temp, String
                        .valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(state.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.rtimetv_temp_max, String
                        .valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(state.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.rtimetv_temp_min, String
                        .valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(state.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.rtimetv_temp, String
                        .valueOf(Math.round(Math.round(state.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.rtimetv_temp_max, String
                        .valueOf(Math.round(Math.round(state.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.rtimetv_temp_min, String
                        .valueOf(Math.round(Math.round(state.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // In 12-hour mode the AM/PM marker goes in its own view; in 24-hour mode that view is
            // emptied so no old marker remains.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.rtimetv_time, TimeFormatter.formatTime(timeZoneOffset,
                        "hh:mm"));
                views.setTextViewText(R.id.rtimetv_time_type, TimeFormatter.formatTime(
                        timeZoneOffset, "a"));
            } else {
                views.setTextViewText(R.id.rtimetv_time, TimeFormatter.formatTime(timeZoneOffset,
                        "HH:mm"));
                views.setTextViewText(R.id.rtimetv_time_type, "");
            }

            applyTimeZone(views, state.getTimezone());

            // The text is an optional "(type)" prefix, then the probability percentage. With no
            // precipitation type and a probability of "0.5" it reads " 50%"; a null probability
            // counts as 0.
            StringBuilder rainValue = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, state.getCurrently().getPrecipType())) {
                rainValue.append("(")
                        .append(WeatherUtils.getPrecipTypeText(context, state.getCurrently().getPrecipType()))
                        .append(")");
            }
            try {
                rainValue.append(" ");
                // The cast truncates rather than rounds, so "0.259" shows as 25.
                rainValue.append((int) (Float.parseFloat((state.getCurrently().getPrecipProbability() == null) ? "0"
                        : state.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rainValue.append(" 0");
            }
            rainValue.append("%");
            views.setTextViewText(R.id.rtimetv_rain_probability, rainValue.toString());
            views.setTextViewText(R.id.rtimetv_wind, WeatherUtils.formatWindSpeed(context, state.getCurrently().getWindSpeed()));

            // if the last update is 30 minutes old or more, request new weather data
            if ((System.currentTimeMillis() - state.getUpdatedTime() >= 30 * 60 * 1000)) {
                if (UtilsLib.isNetworkConnect(context))
                    requestWeatherUpdate(context, address, null);
            }
            bindListViews(context, views, appWidgetId);
            WeatherUtils.markWidgetUpdated(context, appWidgetId);
        } else {
            // A location already being loaded is not requested twice; when a request is started
            // here, isUpdateData makes the spinner show in this redraw.
            if (!WidgetHelper.loadingLocations.contains(location) && UtilsLib.isNetworkConnect(context)) {
                requestWeatherUpdate(context, address, null);
                isUpdateData = true;
            }

            // With no weather cached, the date and time come from the device clock and default
            // zone instead of the location's zone.
            views.setTextViewText(R.id.rtimetv_widget_day,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.rtimetv_summary, "--");
            views.setTextViewText(R.id.rtimetv_temp, "--");
            views.setTextViewText(R.id.rtimetv_temp_max, "--");
            views.setTextViewText(R.id.rtimetv_temp_min, "--");
            views.setTextViewText(R.id.rtimetv_wind, "--");
            views.setTextViewText(R.id.rtimetv_rain_probability, "--");
            views.setTextViewText(R.id.rtimetv_humidity, "--");
            views.setTextViewText(R.id.rtimetv_uv_index, "--");
            views.setImageViewResource(R.id.rtimeiv_summary, R.drawable.ic_cloudy_max);

            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.rtimetv_time,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.rtimetv_time_type,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.rtimetv_time,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.rtimetv_time_type, "");
            }

            applyDefaultTimeZone(views);
        }

        // The refresh button, the two list templates and the spinner each get an action intent
        // built by buildActionIntent; the list templates are combined with each row's fill-in
        // intent when a row is tapped.
        views.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget,
                buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_REFRESH"));

        PendingIntent hourlyClickPI = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weather.WIDGET_HOURLY_NEXT");
        PendingIntent dailyClickPI = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weather.WIDGET_DAILY_NEXT");

        views.setPendingIntentTemplate(R.id.rtimewidget_hourly_list, hourlyClickPI);
        views.setPendingIntentTemplate(R.id.rtimewidget_daily_list, dailyClickPI);

        // The spinner view gets its own intent, built with 11 and "fake" rather than this widget
        // id, so a tap while refreshing does not reach the refresh action.
        views.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget_animation,
                buildActionIntent(context, 11, "fake"));

        //if isUpdateData = true, or appwidgetid in list refreshingWidgetIds, show icon rotate
        if (WidgetHelper.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.GONE);
        }

        // A fetch started in this call shows the spinner even when isRefreshing does not report this
        // widget.
        if (isUpdateData) {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        }

        // Using the widget id as the action keeps each widget's configuration PendingIntent
        // distinct, since request code 0 is shared and extras do not count when PendingIntents are
        // matched; FLAG_UPDATE_CURRENT then refreshes the address extra.
        Intent intent = new Intent(context, ConfigScreen.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // NEW_TASK together with CLEAR_TASK makes the configuration screen start in a fresh task,
        // clearing any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(
                R.id.rtimerl_widget,
                PendingIntent.getActivity(context, 0, intent,
                        WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)));

        // All views, data-driven or placeholder, are pushed in a single update at the end.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Always uses the base transparent layout, whatever layout getLayoutId would pick for the
     * device, and fills every field with dashes and the device's current time.
     */
    public RemoteViews buildErrorViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x3);
        views.setTextViewText(R.id.rtimetv_address_name,
                context.getString(R.string.rtimelbl_location_not_found));
        views.setTextViewText(R.id.rtimetv_widget_day,
                UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.rtimetv_summary, "--");
        views.setTextViewText(R.id.rtimetv_temp, "--");
        views.setTextViewText(R.id.rtimetv_temp_max, "--");
        views.setTextViewText(R.id.rtimetv_temp_min, "--");
        views.setTextViewText(R.id.rtimetv_wind, "--");
        views.setTextViewText(R.id.rtimetv_rain_probability, "--");
        views.setTextViewText(R.id.rtimetv_humidity, "--");
        views.setTextViewText(R.id.rtimetv_uv_index, "--");
        views.setImageViewResource(R.id.rtimeiv_summary, R.drawable.ic_cloudy_max);

        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.rtimetv_time,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.rtimetv_time_type,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.rtimetv_time,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.rtimetv_time_type, "");
        }

        applyDefaultTimeZone(views);

        // Unlike the normal view, this intent carries the widget id extra rather than an address
        // and omits CLEAR_TASK.
        Intent i = new Intent(context, ConfigScreen.class);
        i.setAction(String.valueOf(appWidgetId));
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(
                R.id.rtimerl_widget,
                PendingIntent.getActivity(context, 0, i,
                        WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)));

        return views;
    }

    /**
     * Fetches weather off the main thread. Results return on the main thread through
     * onWeatherLoaded. Being an inner class, it reads the outer locationResolver.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;

        private AppWidgetManager appWidgetManager;

        private int appWidgetId;

        private RemoteViews views;

        private Address address;

        private String location;

        /**
         * Captures everything onWeatherLoaded needs, including the RemoteViews updateWidget
         * already started, so the result is applied to the same widget and views that requested
         * it.
         */
        public WeatherFetchTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                RemoteViews views, Address address, String location) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs on a worker thread; a null result from the resolver is passed on unchanged.
            return locationResolver.loadWeather(context, location);
        }

        @Override
        protected void onPostExecute(final WeatherEntity weatherEntity) {
            // Runs on the main thread and only when the task was not cancelled.
            onWeatherLoaded(context, appWidgetManager, appWidgetId, views, address, location,
                    weatherEntity);
        }
    }
}
