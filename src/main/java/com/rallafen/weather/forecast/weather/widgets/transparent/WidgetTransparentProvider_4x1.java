/*
 * Draws a one-row home-screen weather widget. updateWidget resolves the widget's saved location.
 * With no location it pushes a "location not found" view at once. Otherwise it starts a
 * LoadWeatherTask, which reads cached weather for the location key off the main thread and hands
 * the result, possibly null, to the inherited onWeatherLoaded. populateViews is the overridden
 * drawing hook: it fills the views from the cached entity, or with "--" placeholders and a spinner
 * when nothing is cached. It asks for a download when data is missing or at least half an hour
 * old, wires the refresh and configuration taps, and pushes the views to AppWidgetManager.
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

public class WidgetTransparentProvider_4x1 extends BaseWidgetProvider {

    /**
     * Holds the last load this instance started. Every appWidgetId this instance updates shares
     * it, so an update for one widget cancels a load still pending for another.
     */
    private LoadWeatherTask loadTask = null;

    /**
     * The checks run in a fixed order: Note8, then S8, then the hl variant, and the plain 4x1
     * layout when none match. A device that passes several checks gets the earliest one.
     */
    public int getLayoutId(Context context) {
        if (isNote8(context)) {
            return R.layout.view_widget_transparent_4x1_note8;
        } else if (isS8(context)) {
            return R.layout.view_widget_transparent_4x1_s8;
        } else if (useHlLayout(context)) {
            return R.layout.view_widget_transparent_4x1_hl;
        }

        return R.layout.view_widget_transparent_4x1;
    }

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_4x1.class;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The resolver is created on the first update and then reused.
        // LoadWeatherTask.doInBackground also reads it from this outer instance, so it must exist
        // before the task starts.
        if (locationResolver == null) {
            locationResolver = new LocationResolver();
        }

        // The stored location index for this widget id. The resolver turns it into an Address, or
        // null when it cannot resolve one.
        int locationWidgetIndex = WidgetHelper.getLocationIndex(context, appWidgetId);
        Address address = locationResolver.getAddress(context, locationWidgetIndex, appWidgetId);

        RemoteViews rviews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // Device-zone date as a placeholder; populateViews replaces it with the location's zone
        // date when weather is cached.
        rviews.setTextViewText(R.id.rtimetv_widget_date, formatDate(context, TimeZone.getDefault().getID()));

        // With no address, a separate not-found view is pushed at once and no load starts, so the
        // rviews built above are dropped.
        if (address == null) {
            RemoteViews rviewsNull = buildNotFoundViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, rviewsNull);
        } else {
            // The same key looks up cached weather and is matched against loadingLocations.
            String coordinatesAddress = WeatherUtils.getLocationKey(
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());

            // cancel(true) on an AsyncTask stops its onPostExecute from running, so a slower
            // earlier load cannot overwrite what the later one draws.
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new LoadWeatherTask(context, appWidgetManager,
                    appWidgetId, rviews, address, coordinatesAddress);
            // doInBackground ignores the string argument. An AsyncTask instance can run only once,
            // which is why each update builds a new task.
            loadTask.execute("");
        }
    }

    @Override
    protected void populateViews(Context context, AppWidgetManager appWidgetManager,
                                   int appWidgetId, RemoteViews rviews, Address address,
                                   String coordinatesAddress, WeatherEntity weatherEntityInDb) {
        // Set only when a download is requested for a location with no cached data. It forces the
        // spinner on further down.
        boolean isLoading = false;

        prepareViews(rviews);

        rviews.setTextViewText(R.id.rtimetv_address_name, address.getFormatted_address());

        if (weatherEntityInDb != null) {
            // Offset in milliseconds that drives the clock. It stays 0 if the stored offset cannot
            // be parsed.
            int offset = 0;
            try {
                // The stored offset is in hours, so "5.5" becomes 5.5 × 3,600,000 = 19,800,000 ms.
                // A null or non-numeric value throws, and the catch below takes it.
                offset = (int) (Float.parseFloat(weatherEntityInDb.getOffset())
                        * 60 * 60 * 1000);
                // The device's own location uses the device zone. In both branches the comparison
                // swaps the parsed value for the zone's current offset whenever they differ, so
                // after a good parse the result is always localOffset.
                if (address.isCurrentAddress) {
                    // Raw offset plus DST savings when daylight time is in effect now. A zone at
                    // +1 h with a 1 h shift gives 3,600,000 + 3,600,000 = 7,200,000 ms in summer.
                    int localOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        localOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    offset = offset != localOffset ? localOffset : offset;
                } else {
                    // Other locations use the timezone id stored with the weather.
                    // TimeZone.getTimeZone returns GMT for an id it does not know, which gives a
                    // localOffset of 0.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntityInDb.getTimezone());

                    int localOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        localOffset += timeZone.getDSTSavings();
                    }
                    offset = offset != localOffset ? localOffset : offset;
                }
            } catch (Exception e) {
                // A failure only leaves offset at its last value and is logged; drawing carries on
                // with that offset.
                DebugLog.loge(e);
            }

            // The day text is formatted in the weather's timezone, not in the device zone.
            rviews.setTextViewText(R.id.rtimetv_widget_day,
                    formatDate(context, weatherEntityInDb.getTimezone()));
            rviews.setTextViewText(R.id.rtimetv_summary,
                    WeatherUtils.translateSummary(weatherEntityInDb.getCurrently().getSummary(), context));
            rviews.setImageViewResource(R.id.rtimeiv_summary,
                    WeatherUtils.getWeatherIcon(weatherEntityInDb.getCurrently().getSummary(), weatherEntityInDb.getCurrently().getIcon()));

            // Temperatures
            if (temperatureUnit.equals("C")) {
                // Fahrenheit is rounded before conversion and the result is rounded again. For
                // example, 71.6 becomes 72 before fahrenheitToCelsius.
                rviews.setTextViewText(R.id.rtimetv_temp,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntityInDb.getCurrently().getTemperature())))));
                // Index 0 of the daily list supplies today's max and min. An empty list throws
                // IndexOutOfBoundsException, which nothing here catches.
                rviews.setTextViewText(R.id.rtimetv_temp_max,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntityInDb.getDaily().getData().get(0).getTemperatureMax())))));
                rviews.setTextViewText(R.id.rtimetv_temp_min,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntityInDb.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                // Fahrenheit is rounded once. The outer Math.round gets the long widened to float
                // and leaves it unchanged, so 71.6 shows as 72.
                rviews.setTextViewText(R.id.rtimetv_temp,
                        String.valueOf(Math.round(Math.round(weatherEntityInDb.getCurrently().getTemperature()))));
                rviews.setTextViewText(R.id.rtimetv_temp_max,
                        String.valueOf(Math.round(Math.round(weatherEntityInDb.getDaily().getData().get(0).getTemperatureMax()))));
                rviews.setTextViewText(R.id.rtimetv_temp_min,
                        String.valueOf(Math.round(Math.round(weatherEntityInDb.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // Any value other than "12h" counts as 24-hour, and the AM/PM view is blanked.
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

            // The cached data stays on screen. Once it is at least AlarmManager.INTERVAL_HALF_HOUR
            // (1,800,000 ms) old and a network is up, a download is requested as well; offline,
            // nothing is requested.
            if ((System.currentTimeMillis() - weatherEntityInDb.getUpdatedTime()) >= AlarmManager.INTERVAL_HALF_HOUR
                    && UtilsLib.isNetworkConnect(context)) {
                requestWeatherUpdate(context, address, null);
            }
        } else {
            // No request is made when the key is already in WidgetHelper.loadingLocations or there
            // is no network, so repeated updates don't start duplicate downloads. Placeholders are
            // shown in every case.
            if (WidgetHelper.loadingLocations.contains(coordinatesAddress)
                    || !UtilsLib.isNetworkConnect(context)) {
            } else {
                isLoading = true;
                requestWeatherUpdate(context, address, null);
            }

            // Without cached data, the day and clock fall back to the device's current time and
            // zone.
            rviews.setTextViewText(R.id.rtimetv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            rviews.setTextViewText(R.id.rtimetv_summary, "--");
            // Temperatures
            rviews.setTextViewText(R.id.rtimetv_temp, "--");
            rviews.setTextViewText(R.id.rtimetv_temp_max, "--");
            rviews.setTextViewText(R.id.rtimetv_temp_min, "--");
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

        // The refresh tap is tied to this widget id and the refresh action through
        // buildActionIntent.
        rviews.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget,
                buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_REFRESH"));

        //Animation
        rviews.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget_animation,
                buildActionIntent(context, 11, "fake"));
        // Exactly one of the two stacked refresh views is VISIBLE and the other GONE, depending on
        // whether this widget is marked as refreshing.
        if (WidgetHelper.isRefreshing(appWidgetId)) {
            rviews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            rviews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        } else {
            rviews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.VISIBLE);
            rviews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.GONE);
        }
        // This must run after the refreshing check, so a download requested just now shows the
        // spinner even when the widget is not yet marked as refreshing.
        if (isLoading) {
            rviews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            rviews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, ConfigScreen.class);
        // The widget id as the action keeps each widget's intent distinct. PendingIntent matching
        // ignores extras, so with request code 0 and FLAG_UPDATE_CURRENT all widgets would
        // otherwise share one PendingIntent, holding the last address.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // NEW_TASK is required to start an activity from a non-activity context. Together with
        // CLEAR_TASK it clears any existing task before ConfigScreen starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0,
                intent,
                WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        rviews.setOnClickPendingIntent(R.id.rtimerl_widget, pendingIntent);

        // Pushes the complete view set, replacing whatever the widget showed before.
        appWidgetManager.updateAppWidget(appWidgetId, rviews);
    }

    /**
     * Always uses the plain 4x1 layout, whatever getLayoutId would pick. It shows the not-found
     * label, the device date and time, and "--" for every value.
     */
    public RemoteViews buildNotFoundViews(Context context, int appWidgetId) {
        RemoteViews rviews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x1);

        rviews.setTextViewText(R.id.rtimetv_address_name, context.getString(R.string.rtimelbl_location_not_found));
        rviews.setTextViewText(R.id.rtimetv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        rviews.setTextViewText(R.id.rtimetv_summary, "--");

        // Temperatures
        rviews.setTextViewText(R.id.rtimetv_temp, "--");
        rviews.setTextViewText(R.id.rtimetv_temp_max, "--");
        rviews.setTextViewText(R.id.rtimetv_temp_min, "--");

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
        // Unlike the normal view, this intent carries the widget id as EXTRA_APPWIDGET_ID instead
        // of the address, and it leaves out CLEAR_TASK.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        rviews.setOnClickPendingIntent(R.id.rtimerl_widget, pendingIntent);

        return rviews;
    }

    @Override
    public int getRowCount() {
        // This provider reports a single row.
        return 1;
    }

    /**
     * Reads cached weather for one update off the main thread. Each task keeps the views, address
     * and key of the update that created it, so its result is drawn into those same views.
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
            // Runs on a background thread and uses the outer provider's locationResolver, which
            // updateWidget created before starting the task.
            WeatherEntity weatherEntityInDb = locationResolver.loadWeather(context,
                    coordinatesAddress);
            return weatherEntityInDb;
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            // Runs on the main thread, and only if the task was not cancelled. A null result
            // reaches onWeatherLoaded unchanged.
            onWeatherLoaded(context, appWidgetManager, appWidgetId,
                    rviews, address, coordinatesAddress, result);
        }
    }
}
