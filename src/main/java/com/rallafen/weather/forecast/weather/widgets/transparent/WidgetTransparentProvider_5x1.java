/*
 * Drives a 5x1 single-row transparent weather widget. updateWidget resolves the widget's saved
 * address, picks a device-dependent layout, and starts a background WeatherFetchTask whose result
 * goes to the inherited onWeatherLoaded. If no address resolves, the fallback views are pushed
 * instead. populateViews shows address, date, clock, summary icon and current/max/min temperature,
 * or dashes plus a fetch request when weather is null. It then wires the refresh and configuration
 * clicks and pushes the views. Unlike the 4x4 provider it sets no humidity, UV, moon, wind,
 * precipitation or lists, and does not call markWidgetUpdated.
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
 * locationResolver, temperatureUnit, timeFormat and helpers such as prepareViews, formatDate and
 * requestWeatherUpdate are inherited from BaseWidgetProvider.
 */
public class WidgetTransparentProvider_5x1 extends BaseWidgetProvider {
    /**
     * One task for the whole provider instance, so an update for any widget id cancels a fetch
     * still running for another.
     */
    private WeatherFetchTask fetchTask = null;

    /**
     * Layout checks run in order Note8, S8, hl, then default. A device matching several checks
     * gets the earliest one.
     */
    public int getLayoutId(Context context) {
        if (isNote8(context)) {
            return R.layout.view_widget_transparent_5x1_note8;
        }
        if (isS8(context)) {
            return R.layout.view_widget_transparent_5x1_s8;
        }
        if (useHlLayout(context)) {
            return R.layout.view_widget_transparent_5x1_hl;
        }
        return R.layout.view_widget_transparent_5x1;
    }

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The inherited resolver can be null on the first update, so it is created here on demand.
        if (locationResolver == null) {
            locationResolver = new LocationResolver();
        }
        int locationIndex = WidgetHelper.getLocationIndex(context, appWidgetId);
        Address address = locationResolver.getAddress(context, locationIndex, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // With no address the fallback is pushed at once, no fetch starts, and the views built
        // above are discarded.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildFallbackViews(context, appWidgetId));
            return;
        }

        // The key built from latitude and longitude is reused for loading weather and for the
        // loadingLocations check in populateViews.
        String locationKey = WeatherUtils.getLocationKey(Double.valueOf(address.getGeometry().getLocation().getLat()), Double.valueOf(address.getGeometry().getLocation().getLng()));

        // A cancelled AsyncTask does not run onPostExecute, so a superseded fetch never overwrites
        // newer views.
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }

        fetchTask = new WeatherFetchTask(context, appWidgetManager, appWidgetId, views, address, locationKey);
        fetchTask.execute("");
    }

    @Override
    protected void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views,
                                 Address address, String locationKey, WeatherEntity weather) {
        // Becomes true only when no weather exists and a fetch was just requested, forcing the
        // refresh animation on.
        boolean needsUpdate = false;

        prepareViews(views);

        views.setTextViewText(R.id.rtimetv_address_name, address.getFormatted_address());

        views.setTextViewText(R.id.rtimetv_widget_day, formatDate(context, TimeZone.getDefault().getID()));

        if (weather != null) {
            int timeOffset = 0;
            try {
                // Hours become milliseconds, e.g. "-5" gives -18000000. A parse failure leaves 0,
                // while a later failure keeps this parsed value.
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
                    // An unknown zone ID yields GMT and offset 0. For example, a New York zone in
                    // summer gives -18000000 + 3600000 = -14400000, which replaces the parsed
                    // value.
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

            // Overwrites the device-zone date set before the branch with the date in the weather's
            // own zone.
            views.setTextViewText(R.id.rtimetv_widget_day, formatDate(context, weather.getTimezone()));
            views.setTextViewText(R.id.rtimetv_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));

            views.setImageViewResource(R.id.rtimeiv_summary, WeatherUtils.getWeatherIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
            // For "C" each temperature is rounded, converted by fahrenheitToCelsius and rounded
            // again. Otherwise the rounded raw value is shown, and the second round leaves a whole
            // number unchanged.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.rtimetv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                // Max and min come from the first daily entry, which is read outside any try, so
                // an empty daily list throws here.
                views.setTextViewText(R.id.rtimetv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.rtimetv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.rtimetv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.rtimetv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.rtimetv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // Only "12h" selects the 12-hour clock and AM/PM marker. Any other setting is treated
            // as 24-hour with an empty marker.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.rtimetv_time, TimeFormatter.formatTime(timeOffset, "hh:mm"));
                views.setTextViewText(R.id.rtimetv_time_type, TimeFormatter.formatTime(timeOffset, "a"));
            } else {
                views.setTextViewText(R.id.rtimetv_time, TimeFormatter.formatTime(timeOffset, "HH:mm"));
                views.setTextViewText(R.id.rtimetv_time_type, "");
            }

            applyTimeZone(views, weather.getTimezone());

            // Data older than 30 minutes is refreshed when online
            if ((System.currentTimeMillis() - weather.getUpdatedTime()) >= (1800 * 1000)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    requestWeatherUpdate(context, address, null);
                }
            }

        } else {
            // The fetch is skipped when this key is already loading or the device is offline.
            // Dashes then show without the refresh animation.
            if (!WidgetHelper.loadingLocations.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                requestWeatherUpdate(context, address, null);
                needsUpdate = true;
            }

            views.setTextViewText(R.id.rtimetv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.rtimetv_summary, "--");
            views.setTextViewText(R.id.rtimetv_temp, "--");
            views.setTextViewText(R.id.rtimetv_temp_max, "--");
            views.setTextViewText(R.id.rtimetv_temp_min, "--");
            // Only the fields this layout uses are reset. The placeholder icon matches the
            // fallback views.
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

        // This variant wires only the refresh action. There are no hourly or daily list templates.
        PendingIntent pendingRefresh = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_REFRESH");

        views.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget, pendingRefresh);
        // The animation view gets a placeholder intent (request code 11, action "fake"), so
        // tapping it during a refresh sends no refresh.
        views.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));
        // Only one of the icon and its animation shows at a time.
        if (WidgetHelper.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.GONE);
        }
        // Runs after the isRefreshing choice, so a fetch requested just now always shows the
        // animation.
        if (needsUpdate) {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, ConfigScreen.class);
        // The widget id as the action keeps PendingIntents distinct per widget. Request code 0 is
        // shared, and Intent.filterEquals compares actions.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rtimerl_widget, PendingIntent.getActivity(context, 0, intent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)));

        // The setters above only record changes; this call delivers them to the home screen.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Build fallback widget views when no location is found
     */
    public RemoteViews buildFallbackViews(Context context, int appWidgetId) {
        // The fallback uses this size's plain layout.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_5x1);

        // Uses the same view ids as the null-weather branch, with a not-found label in place of
        // the address.
        views.setTextViewText(R.id.rtimetv_address_name, context.getString(R.string.rtimelbl_location_not_found));
        views.setTextViewText(R.id.rtimetv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.rtimetv_summary, "--");
        views.setTextViewText(R.id.rtimetv_temp, "--");
        views.setTextViewText(R.id.rtimetv_temp_max, "--");
        views.setTextViewText(R.id.rtimetv_temp_min, "--");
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
        // The fallback passes the widget id extra instead of the address name and leaves out
        // FLAG_ACTIVITY_CLEAR_TASK.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.rtimerl_widget, PendingIntent.getActivity(context, 0, intent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)));

        return views;
    }

    @Override
    public int getRowCount() {
        // One row for this size, against 4 in the 4x4 provider.
        return 1;
    }

    /**
     * Background loader holding a copy of one update's arguments, so its callback targets the
     * widget that started it.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {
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
            // Runs off the main thread through the outer resolver. A null result is passed on as
            // is.
            WeatherEntity weather = locationResolver.loadWeather(context, locationKey);
            return weather;
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            // Runs on the main thread, where the result, null included, is handed to the inherited
            // onWeatherLoaded.
            onWeatherLoaded(context, appWidgetManager, appWidgetId, views, address, locationKey, weather);
        }
    }
}
