/*
 * Draws a two-row home-screen weather widget. It adds humidity, UV index, moon phase, rain
 * probability and wind to the current, max and min temperatures. updateWidget resolves the
 * widget's saved location and pushes a not-found view when there is none. Otherwise it starts a
 * LoadWeatherTask that reads cached weather by location key off the main thread and hands the
 * result to the inherited onWeatherLoaded. populateViews, the overridden drawing hook, fills every
 * field from the cached entity, or with "--" and a spinner when nothing is cached. It requests
 * fresh data when the cache is missing or stale, wires the taps and pushes the views. One task
 * field per instance means each new update cancels the previous load.
 */
package com.rallafen.weather.forecast.weather.widgets.transparent;

import android.app.AlarmManager;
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

public class WidgetTransparentProvider_4x2 extends BaseWidgetProvider {

    /**
     * The last load started by this instance, shared by every appWidgetId it updates. A new update
     * for any widget cancels a load still pending for another.
     */
    private LoadWeatherTask loadTask = null;

    /**
     * Device checks run in order: Note8, S8, then hl, falling back to the plain 4x2 layout. The
     * first match wins.
     */
    public int getLayoutId(Context context) {
        if (isNote8(context)) {
            return R.layout.view_widget_transparent_4x2_note8;
        } else if (isS8(context)) {
            return R.layout.view_widget_transparent_4x2_s8;
        } else if (useHlLayout(context)) {
            return R.layout.view_widget_transparent_4x2_hl;
        }

        return R.layout.view_widget_transparent_4x2;
    }

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_4x2.class;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created lazily on the first update. LoadWeatherTask reads this outer field in the
        // background, so it must be set before the task starts.
        if (locationResolver == null) {
            locationResolver = new LocationResolver();
        }

        // The widget's stored location index. The resolver returns null when it cannot turn it
        // into an Address.
        int locationWidgetIndex = WidgetHelper.getLocationIndex(context, appWidgetId);
        Address address = locationResolver.getAddress(context, locationWidgetIndex, appWidgetId);

        RemoteViews rviews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // With no address, the not-found view is pushed right away and no load runs.
        if (address == null) {
            RemoteViews rviewsNull = buildNotFoundViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, rviewsNull);
        } else {
            String coordinatesAddress = WeatherUtils.getLocationKey(
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());

            // A cancelled AsyncTask skips onPostExecute, so only the newest load draws into the
            // widget.
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new LoadWeatherTask(context, appWidgetManager,
                    appWidgetId, rviews, address, coordinatesAddress);
            // The argument is ignored. An AsyncTask can execute only once, hence a new task per
            // update.
            loadTask.execute("");
        }
    }

    @Override
    protected void populateViews(Context context, AppWidgetManager appWidgetManager,
                                   int appWidgetId, RemoteViews rviews, Address address,
                                   String coordinatesAddress, WeatherEntity weatherEntityInDb) {
        // True only when this call requested a download for an uncached location. It forces the
        // spinner on below.
        boolean isLoading = false;

        prepareViews(rviews);

        rviews.setTextViewText(R.id.rtimetv_address_name, address.getFormatted_address());
        rviews.setTextViewText(R.id.rtimetv_widget_day,
                formatDate(context, formatDate(context, TimeZone.getDefault().getID())));

        if (weatherEntityInDb != null) {
            // Milliseconds used for the clock. It stays 0 when the stored value fails to parse.
            int offset = 0;
            try {
                // Hours to milliseconds: "-3" gives -10,800,000 ms. A null or non-numeric string
                // throws into the catch.
                offset = (int) (Float.parseFloat(weatherEntityInDb.getOffset())
                        * 60 * 60 * 1000);
                // After a good parse, the ternary always yields localOffset, so the stored hours
                // matter only when a later step throws. The current location uses the device zone;
                // others use the stored timezone id.
                if (address.isCurrentAddress) {
                    // Raw offset plus DST savings when daylight time applies now. A +2 h zone with
                    // a 1 h shift gives 10,800,000 ms in summer.
                    int localOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        localOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    offset = offset != localOffset ? localOffset : offset;
                } else {
                    // An unknown id gives GMT from TimeZone.getTimeZone, and so an offset of 0.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntityInDb.getTimezone());

                    int localOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        localOffset += timeZone.getDSTSavings();
                    }
                    offset = offset != localOffset ? localOffset : offset;
                }
            } catch (Exception e) {
                // Logged only; the clock uses whatever offset held before the failure.
                DebugLog.loge(e);
            }

            // Date shown in the weather's timezone.
            rviews.setTextViewText(R.id.rtimetv_widget_day,
                    formatDate(context, weatherEntityInDb.getTimezone()));
            // Humidity below is a 0–1 fraction, scaled by 100.0 and rounded: 0.634 gives "63%".
            rviews.setTextViewText(R.id.rtimetv_summary,
                    WeatherUtils.translateSummary(weatherEntityInDb.getCurrently().getSummary(), context));
            // Humidity
            rviews.setTextViewText(R.id.rtimetv_humidity,
                    String.valueOf(Math.round(weatherEntityInDb.getCurrently().getHumidity() * 100.0)) + "%");
            // UV Index
            String uvIndex = WeatherUtils.formatUvIndex(context, weatherEntityInDb.getCurrently().getUvIndex());
            // The moon-phase icon after this parses the first daily entry's phase with
            // Double.parseDouble. A null or non-numeric value, or an empty daily list, throws here
            // uncaught.
            rviews.setTextViewText(R.id.rtimetv_uv_index, uvIndex);
            // Image summary
            rviews.setImageViewResource(R.id.rtimeiv_summary,
                    WeatherUtils.getWeatherIcon(weatherEntityInDb.getCurrently().getSummary(), weatherEntityInDb.getCurrently().getIcon()));
            //Moon Phases
            rviews.setImageViewResource(R.id.rtimeiv_moon_phases,
                    WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntityInDb.getDaily().getData().get(0).getMoonPhase())));

            // Temperatures
            if (temperatureUnit.equals("C")) {
                // Fahrenheit is rounded first, then converted and rounded again: 71.6 becomes 72
                // before fahrenheitToCelsius. An empty daily list throws on get(0).
                rviews.setTextViewText(R.id.rtimetv_temp,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntityInDb.getCurrently().getTemperature())))));
                // Max and min come from daily index 0, the same entry the moon phase uses.
                rviews.setTextViewText(R.id.rtimetv_temp_max,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntityInDb.getDaily().getData().get(0).getTemperatureMax())))));
                rviews.setTextViewText(R.id.rtimetv_temp_min,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntityInDb.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                // Rounded once; the outer Math.round on the widened long changes nothing, so 71.6
                // shows 72.
                rviews.setTextViewText(R.id.rtimetv_temp,
                        String.valueOf(Math.round(Math.round(weatherEntityInDb.getCurrently().getTemperature()))));
                rviews.setTextViewText(R.id.rtimetv_temp_max,
                        String.valueOf(Math.round(Math.round(weatherEntityInDb.getDaily().getData().get(0).getTemperatureMax()))));
                rviews.setTextViewText(R.id.rtimetv_temp_min,
                        String.valueOf(Math.round(Math.round(weatherEntityInDb.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // Anything other than "12h" is shown as 24-hour with a blank AM/PM view.
            if (timeFormat.equals("12h")) {
                rviews.setTextViewText(R.id.rtimetv_time,
                        TimeFormatter.formatTime(offset, "hh:mm"));
                rviews.setTextViewText(R.id.rtimetv_time_type,
                        TimeFormatter.formatTime(offset, "a"));
            } else {
                rviews.setTextViewText(R.id.rtimetv_time,
                        TimeFormatter.formatTime(offset, "HH:mm"));
                rviews.setTextViewText(R.id.rtimetv_time_type,
                        "");
            }

            applyTimeZone(rviews, weatherEntityInDb.getTimezone());

            // Rain and wind
            StringBuilder rainAndWind = new StringBuilder();
            // The precipitation type appears in parentheses only when WeatherUtils reports it as
            // not empty. Otherwise the text starts with the space.
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntityInDb.getCurrently().getPrecipType())) {
                rainAndWind.append("(");
                rainAndWind.append(WeatherUtils.getPrecipTypeText(context, weatherEntityInDb.getCurrently().getPrecipType()));
                rainAndWind.append(")");
            }
            // A null probability counts as "0". The fraction is scaled by 100 and truncated by the
            // int cast, so "0.5" gives "(type) 50%" and "0" gives " 0%".
            try {
                rainAndWind.append(" ");
                String preciProbability = weatherEntityInDb.getCurrently().getPrecipProbability() == null
                        ? "0" : weatherEntityInDb.getCurrently().getPrecipProbability();
                rainAndWind.append((int) (Float.parseFloat(preciProbability) * 100));
            } catch (NumberFormatException nme) {
                // A non-numeric probability lands here after the space is already appended, so the
                // text ends in two spaces then "0%", as in "(type)  0%". Only
                // NumberFormatException is caught.
                rainAndWind.append(" 0");
            }
            rainAndWind.append("%");

            rviews.setTextViewText(R.id.rtimetv_rain_probability, rainAndWind.toString());
            // Wind speed text, with its units, comes from WeatherUtils.formatWindSpeed.
            rviews.setTextViewText(R.id.rtimetv_wind,
                    WeatherUtils.formatWindSpeed(context, weatherEntityInDb.getCurrently().getWindSpeed()));

            // Stale data stays visible while a refresh is requested. That happens once it is at
            // least AlarmManager.INTERVAL_HALF_HOUR (1,800,000 ms) old and a network is up.
            if ((System.currentTimeMillis() - weatherEntityInDb.getUpdatedTime()) >= AlarmManager.INTERVAL_HALF_HOUR
                    && UtilsLib.isNetworkConnect(context)) {
                requestWeatherUpdate(context, address, null);
            }
        } else {
            // Skips the request when this key is already in WidgetHelper.loadingLocations or the
            // device is offline, so repeated updates start no duplicate downloads.
            if (WidgetHelper.loadingLocations.contains(coordinatesAddress)
                    || !UtilsLib.isNetworkConnect(context)) {
            } else {
                isLoading = true;
                requestWeatherUpdate(context, address, null);
            }

            // Without cached data, the date and clock use the device's current time and zone.
            rviews.setTextViewText(R.id.rtimetv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            rviews.setTextViewText(R.id.rtimetv_summary, "--");
            // Temperatures
            rviews.setTextViewText(R.id.rtimetv_temp, "--");
            rviews.setTextViewText(R.id.rtimetv_temp_max, "--");
            rviews.setTextViewText(R.id.rtimetv_temp_min, "--");
            // The two-row fields also get "--" so no values from an earlier draw of these views
            // remain.
            rviews.setTextViewText(R.id.rtimetv_wind, "--");
            rviews.setTextViewText(R.id.rtimetv_rain_probability, "--");
            rviews.setTextViewText(R.id.rtimetv_humidity, "--");
            rviews.setTextViewText(R.id.rtimetv_uv_index, "--");
            // Image summary
            rviews.setImageViewResource(R.id.rtimeiv_summary, R.drawable.ic_cloudy_max);

            if (timeFormat.equals("12h")) {
                rviews.setTextViewText(R.id.rtimetv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                rviews.setTextViewText(R.id.rtimetv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                rviews.setTextViewText(R.id.rtimetv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                rviews.setTextViewText(R.id.rtimetv_time_type, "");
            }

            applyDefaultTimeZone(rviews);
        }

        // The refresh tap carries this widget id and the refresh action through buildActionIntent.
        rviews.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget,
                buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_REFRESH"));

        //Animation
        rviews.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget_animation,
                buildActionIntent(context, 11, "fake"));
        // One of the two stacked refresh views is shown and the other hidden, based on this
        // widget's refreshing flag.
        if (WidgetHelper.isRefreshing(appWidgetId)) {
            rviews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            rviews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        } else {
            rviews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.VISIBLE);
            rviews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.GONE);
        }
        // Placed after the refreshing check so it can override it, showing the spinner for a
        // download just requested.
        if (isLoading) {
            rviews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            rviews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, ConfigScreen.class);
        // A per-widget action keeps each widget's PendingIntent distinct. Matching ignores extras,
        // so with request code 0 and FLAG_UPDATE_CURRENT widgets would otherwise share one intent
        // and its last address.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // NEW_TASK lets a non-activity context start ConfigScreen; with CLEAR_TASK, any existing
        // task is cleared first.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0,
                intent,
                WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        rviews.setOnClickPendingIntent(R.id.rtimerl_widget, pendingIntent);

        // Replaces everything the widget showed with these views.
        appWidgetManager.updateAppWidget(appWidgetId, rviews);
    }

    /**
     * Always uses the plain 4x2 layout, whatever getLayoutId would pick. Every value field,
     * including wind, rain, humidity and UV, shows "--".
     */
    public RemoteViews buildNotFoundViews(Context context, int appWidgetId) {
        RemoteViews rviews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);

        rviews.setTextViewText(R.id.rtimetv_address_name, context.getString(R.string.rtimelbl_location_not_found));
        rviews.setTextViewText(R.id.rtimetv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        rviews.setTextViewText(R.id.rtimetv_summary, "--");

        // Temperatures
        rviews.setTextViewText(R.id.rtimetv_temp, "--");
        rviews.setTextViewText(R.id.rtimetv_temp_max, "--");
        rviews.setTextViewText(R.id.rtimetv_temp_min, "--");
        rviews.setTextViewText(R.id.rtimetv_wind, "--");
        rviews.setTextViewText(R.id.rtimetv_rain_probability, "--");
        rviews.setTextViewText(R.id.rtimetv_humidity, "--");
        rviews.setTextViewText(R.id.rtimetv_uv_index, "--");

        // Image summary
        rviews.setImageViewResource(R.id.rtimeiv_summary, R.drawable.ic_cloudy_max);

        if (timeFormat.equals("12h")) {
            rviews.setTextViewText(R.id.rtimetv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            rviews.setTextViewText(R.id.rtimetv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            rviews.setTextViewText(R.id.rtimetv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            rviews.setTextViewText(R.id.rtimetv_time_type, "");
        }

        applyDefaultTimeZone(rviews);

        Intent intent = new Intent(context, ConfigScreen.class);
        intent.setAction(String.valueOf(appWidgetId));
        // This intent passes the widget id as EXTRA_APPWIDGET_ID instead of the address, and has
        // no CLEAR_TASK flag.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        rviews.setOnClickPendingIntent(R.id.rtimerl_widget, pendingIntent);

        return rviews;
    }

    @Override
    public int getRowCount() {
        // This provider reports two rows.
        return 2;
    }

    /**
     * Loads cached weather for one update off the main thread. It keeps that update's views,
     * address and key, so the result is drawn into those same views.
     */
    private class LoadWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews rviews;
        private Address address;
        private String coordinatesAddress;

        public LoadWeatherTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                               RemoteViews rviews, Address address, String coordinatesAddress) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.rviews = rviews;
            this.address = address;
            this.coordinatesAddress = coordinatesAddress;
        }

        @Override
        protected WeatherEntity doInBackground(String... arg0) {
            // Background thread; relies on the outer locationResolver that updateWidget set before
            // starting the task.
            WeatherEntity weatherEntityInDb = locationResolver.loadWeather(context,
                    coordinatesAddress);
            return weatherEntityInDb;
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            // Main thread, and skipped for a cancelled task. A null result is passed through as
            // is.
            onWeatherLoaded(context, appWidgetManager, appWidgetId,
                    rviews, address, coordinatesAddress, result);
        }
    }
}
