/*
 * Drives a 4x4 transparent home-screen weather widget. updateWidget resolves the widget's saved
 * address, builds RemoteViews from a device-dependent layout, and starts a background
 * WeatherFetchTask that loads weather by a coordinate key. The task hands its result to the
 * inherited onWeatherLoaded. populateViews fills the views either from a WeatherEntity or, when
 * that is null, with dashes plus a fetch request, then wires click intents and pushes the views to
 * AppWidgetManager. When no address resolves, buildFallbackViews is pushed instead and no task
 * starts. The fetchTask field is the only state kept between calls.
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

/**
 * locationResolver, temperatureUnit, timeFormat and the helpers such as prepareViews, formatDate,
 * applyTimeZone and requestWeatherUpdate are not declared here and come from BaseWidgetProvider.
 */
public class WidgetTransparentProvider_4x4 extends BaseWidgetProvider {

    /**
     * One task per provider instance, not per appWidgetId, so an update for any widget cancels the
     * fetch still running for another.
     */
    private WeatherFetchTask fetchTask = null;

    /**
     * The checks run in order Note8, S8, hl, then default, so a device matching several checks
     * gets the earliest layout.
     */
    public int getLayoutId(Context context) {
        if (isNote8(context)) {
            return R.layout.view_widget_transparent_4x4_note8;
        }
        if (isS8(context)) {
            return R.layout.view_widget_transparent_4x4_s8;
        }
        if (useHlLayout(context)) {
            return R.layout.view_widget_transparent_4x4_hl;
        }
        return R.layout.view_widget_transparent_4x4;
    }

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_4x4.class;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The inherited resolver may still be null on the first update, so it is created lazily
        // here.
        if (locationResolver == null) {
            locationResolver = new LocationResolver();
        }
        // The widget's saved location index is mapped to an Address; a null result means nothing
        // is configured or found for this widget.
        int locationIndex = WidgetHelper.getLocationIndex(context, appWidgetId);
        Address address = locationResolver.getAddress(context, locationIndex, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // Without an address the fallback layout is pushed at once, and the views built above are
        // dropped unused.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildFallbackViews(context, appWidgetId));
            return;
        }

        // The same key is later used to load the weather and to test WidgetHelper.loadingLocations
        // in populateViews.
        String locationKey = WeatherUtils.getLocationKey(Double.valueOf(address.getGeometry().getLocation().getLat()), Double.valueOf(address.getGeometry().getLocation().getLng()));
        // cancel(true) may interrupt doInBackground, and a cancelled AsyncTask skips
        // onPostExecute, so only the newest task's result reaches onWeatherLoaded.
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }

        fetchTask = new WeatherFetchTask(context, appWidgetManager, appWidgetId, views, address, locationKey);
        // The empty-string argument is never read by doInBackground.
        fetchTask.execute("");
    }

    @Override
    protected void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views,
                                 Address address, String locationKey, WeatherEntity weather) {
        // Set only when no weather exists and a fetch was just requested; it forces the refresh
        // animation on below.
        boolean needsUpdate = false;

        // prepareViews runs before any setter so the setters below act on the prepared views.
        prepareViews(views);

        views.setTextViewText(R.id.rtimetv_address_name, address.getFormatted_address());

        // Device-zone date as a first value; it is overwritten from the weather's zone when
        // weather exists.
        views.setTextViewText(R.id.rtimetv_widget_day, formatDate(context, TimeZone.getDefault().getID()));

        if (weather != null) {
            int timeOffset = 0;
            try {
                // The offset in hours becomes milliseconds, e.g. "5.5" gives 5.5*3600000 =
                // 19800000. If this parse throws, timeOffset stays 0. If a later step throws, the
                // parsed value is kept.
                timeOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                // The current offset of the device or location time zone, including DST, takes precedence
                if (address.isCurrentAddress) {
                    int offset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (timeOffset != offset) {
                        timeOffset = offset;
                    }
                } else {
                    // TimeZone.getTimeZone returns GMT for an unknown ID, so a bad zone string
                    // yields offset 0 here. For example, a New York zone in summer gives -18000000
                    // + 3600000 = -14400000.
                    TimeZone timeZone = TimeZone.getTimeZone(weather.getTimezone());
                    int offset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += timeZone.getDSTSavings();
                    }
                    if (timeOffset != offset) {
                        timeOffset = offset;
                    }
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }

            views.setTextViewText(R.id.rtimetv_widget_day, formatDate(context, weather.getTimezone()));
            views.setTextViewText(R.id.rtimetv_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));

            // Humidity is a fraction scaled to a whole percent, e.g. 0.634 gives 63.4, which
            // rounds to 63 and shows "63%".
            views.setTextViewText(R.id.rtimetv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");

            views.setTextViewText(R.id.rtimetv_uv_index, WeatherUtils.formatUvIndex(context, weather.getCurrently().getUvIndex()));

            views.setImageViewResource(R.id.rtimeiv_summary, WeatherUtils.getWeatherIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
            // Reads the first daily entry outside the try. An empty daily list throws here, and
            // the same holds for the max/min temperatures below.
            views.setImageViewResource(R.id.rtimeiv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));
            // Source temperatures are rounded, passed through fahrenheitToCelsius, then rounded
            // again when the unit is "C". Any other unit shows the rounded raw value, where the
            // second round leaves a whole number unchanged.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.rtimetv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.rtimetv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.rtimetv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.rtimetv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.rtimetv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.rtimetv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // Only "12h" gives a 12-hour clock with a separate AM/PM marker. Any other value gives
            // 24-hour time and an empty marker.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.rtimetv_time, TimeFormatter.formatTime(timeOffset, "hh:mm"));
                views.setTextViewText(R.id.rtimetv_time_type, TimeFormatter.formatTime(timeOffset, "a"));
            } else {
                views.setTextViewText(R.id.rtimetv_time, TimeFormatter.formatTime(timeOffset, "HH:mm"));
                views.setTextViewText(R.id.rtimetv_time_type, "");
            }

            applyTimeZone(views, weather.getTimezone());


            // Builds e.g. "(Rain) 50%" from type text and probability "0.5". With no type it gives
            // " 50%". A null probability counts as "0", and a non-numeric one falls to " 0".
            StringBuilder precip = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weather.getCurrently().getPrecipType())) {
                precip.append("(").append(WeatherUtils.getPrecipTypeText(context, weather.getCurrently().getPrecipType())).append(")");
            }
            try {
                precip.append(" ").append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException ex) {
                precip.append(" 0");
            }
            precip.append("%");
            views.setTextViewText(R.id.rtimetv_rain_probability, precip.toString());

            views.setTextViewText(R.id.rtimetv_wind, WeatherUtils.formatWindSpeed(context, weather.getCurrently().getWindSpeed()));

            // Data older than 30 minutes is refreshed when online
            if ((System.currentTimeMillis() - weather.getUpdatedTime()) >= (1800 * 1000)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    requestWeatherUpdate(context, address, null);
                }
            }

            // List views are bound only when weather exists, and the update mark below is set only
            // in this branch too.
            bindListViews(context, views, appWidgetId);

            WeatherUtils.markWidgetUpdated(context, appWidgetId);
        } else {
            // A fetch is requested only when this key is not already loading and the device is
            // online. Otherwise dashes show without the refresh animation.
            if (!WidgetHelper.loadingLocations.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                requestWeatherUpdate(context, address, null);
                needsUpdate = true;
            }

            views.setTextViewText(R.id.rtimetv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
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
                views.setTextViewText(R.id.rtimetv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.rtimetv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.rtimetv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.rtimetv_time_type, "");
            }
            applyDefaultTimeZone(views);
        }

        // Each action string selects which broadcast the click sends, so a change here must match
        // whatever receives it.
        PendingIntent pendingRefresh = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_REFRESH");
        PendingIntent pendingHourly = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weather.WIDGET_HOURLY_NEXT");
        PendingIntent pendingDaily = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weather.WIDGET_DAILY_NEXT");

        views.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget, pendingRefresh);
        // The lists get intent templates, which Android merges with each item's fill-in intent on
        // click.
        views.setPendingIntentTemplate(R.id.rtimewidget_hourly_list, pendingHourly);
        views.setPendingIntentTemplate(R.id.rtimewidget_daily_list, pendingDaily);
        // The animation view gets a placeholder intent, with request code 11 and action "fake", so
        // tapping the spinner does not send a refresh.
        views.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));
        // Exactly one of the refresh icon and its animation is shown.
        if (WidgetHelper.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.GONE);
        }
        // This runs after the isRefreshing choice, so a fetch just requested always shows the
        // animation.
        if (needsUpdate) {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, ConfigScreen.class);
        // Using the widget id as the action keeps each widget's PendingIntent distinct. All
        // widgets share request code 0, and Intent.filterEquals compares actions, so without this
        // FLAG_UPDATE_CURRENT would overwrite one widget's intent with another's.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rtimerl_widget, PendingIntent.getActivity(context, 0, intent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)));

        // All setters above only record changes on the RemoteViews; nothing reaches the home
        // screen until this call.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Build fallback widget views when no location is found
     */
    public RemoteViews buildFallbackViews(Context context, int appWidgetId) {
        // The fallback always uses this size's plain layout, whatever the device.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x4);

        // Fills the same view ids as the null-weather branch of populateViews, with the address
        // replaced by a not-found label.
        views.setTextViewText(R.id.rtimetv_address_name, context.getString(R.string.rtimelbl_location_not_found));
        views.setTextViewText(R.id.rtimetv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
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
            views.setTextViewText(R.id.rtimetv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.rtimetv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.rtimetv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.rtimetv_time_type, "");
        }

        applyDefaultTimeZone(views);


        Intent intent = new Intent(context, ConfigScreen.class);
        intent.setAction(String.valueOf(appWidgetId));
        // Passes the widget id extra rather than the address name used in populateViews, and omits
        // FLAG_ACTIVITY_CLEAR_TASK.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.rtimerl_widget, PendingIntent.getActivity(context, 0, intent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)));

        return views;
    }

    @Override
    public int getRowCount() {
        // The 5x1 variant returns 1.
        return 4;
    }

    /**
     * AsyncTask that loads the weather in the background and hands the result back to the provider.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {
        /**
         * The task keeps a copy of the update's arguments, so its callback targets the same widget
         * even if the provider starts another task.
         */
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherFetchTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs off the main thread, using the outer class's resolver to read weather stored
            // under the coordinate key. The result may be null.
            WeatherEntity weather = locationResolver.loadWeather(context, locationKey);
            return weather;
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            // Runs on the main thread with the result, null included, where RemoteViews work and
            // widget updates can proceed.
            onWeatherLoaded(context, appWidgetManager, appWidgetId, views, address, locationKey, weather);
        }
    }
}
