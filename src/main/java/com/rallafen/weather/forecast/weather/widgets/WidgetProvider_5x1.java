/*
 * Renders a one-row home-screen widget with a clock, the date, a location name, current conditions
 * and today's high and low for the location assigned to each widget. updateWidget resolves the
 * widget's Address. With no address it pushes static placeholder views. Otherwise it starts a
 * LoadWeatherTask that reads weather off the main thread and hands the result to the base class's
 * onWeatherLoaded. populateViews fills the RemoteViews using base-class state (timeFormat,
 * temperatureUnit, locationCount, locationResolver), and may request a network refresh when the
 * data is missing or stale.
 */
package com.rallafen.weather.forecast.weather.widgets;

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
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.widgets.base.BaseWidgetProvider;
import com.realtimeforecast.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_5x1 extends BaseWidgetProvider {
    /**
     * Holds the last task started by updateWidget, which cancels it before replacing it. One
     * provider instance therefore tracks a single pending load across all of its widgets.
     */
    private LoadWeatherTask loadTask = null;

    /**
     * Device checks run in a fixed order: a Note8 match wins over S8, and S8 wins over the hl
     * flag. If none match, the plain 5x1 layout is used.
     */
    public int getLayoutId(Context context) {
        if (isNote8(context)) {
            return R.layout.view_widget_5x1_note8;
        } else if (isS8(context)) {
            return R.layout.view_widget_5x1_s8;
        } else if (useHlLayout(context)) {
            return R.layout.view_widget_5x1_hl;
        }
        return R.layout.view_widget_5x1;
    }

    @Override
    public Class getProviderClass() {
        return WidgetProvider_5x1.class;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // Created lazily because the resolver serves both the address lookup here and the
        // background weather read in LoadWeatherTask.
        if (locationResolver == null) {
            locationResolver = new LocationResolver();
        }
        // Each widget id maps to its own saved location index, so two widgets can show different
        // places.
        int locationIndex = WidgetHelper.getLocationIndex(context, widgetId);
        Address address = locationResolver.getAddress(context, locationIndex, widgetId);
        // The RemoteViews built here is carried through the task and filled later. The placeholder
        // path does not use it and builds its own.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // Ko hien thi loi neu khong doc duoc du lieu
        if (address == null) {
            appWidgetManager.updateAppWidget(widgetId, buildPlaceholderViews(context, widgetId));
        } else {
            // The lat/lng key selects the cached weather to load. populateViews checks it against
            // WidgetHelper.loadingLocations to avoid duplicate requests.
            String location = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            if (loadTask != null) {
                // AsyncTask does not deliver onPostExecute for a cancelled task, so the replaced
                // load never pushes its views.
                loadTask.cancel(true);
            }
            loadTask = new LoadWeatherTask(context, appWidgetManager, widgetId, remoteViews, address, location);
            // The string argument is ignored by doInBackground.
            loadTask.execute("");
        }
    }

    /**
     * Carries everything needed to finish a widget update, so the result can be bound on the main
     * thread after the background read.
     */
    private class LoadWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String location;
        public LoadWeatherTask(Context context, AppWidgetManager manager, int widgetId,
                               RemoteViews views, Address address, String location) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // Runs on a worker thread. A null result is passed on unchanged, and populateViews
            // treats it as having no data.
            return locationResolver.loadWeather(context, location);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread with the views and address captured when the task was
            // created.
            onWeatherLoaded(context, manager, widgetId, views, address, location, weatherEntity);
        }
    }

    /**
     * Fills every view of the layout, then pushes the result with updateAppWidget at the end.
     * Defaults based on device time are written first and overwritten when weather data exists.
     */
    @Override
    protected void populateViews(Context context, AppWidgetManager appWidgetManager, int widgetId,
                                 RemoteViews remoteViews, Address address, String location, WeatherEntity weatherEntity) {
        // Runs first so that the specific setters below take precedence over whatever it prepares.
        prepareViews(remoteViews);
        // Device-local time is written as a fallback. It is replaced further down when a weather
        // entity supplies the location's zone.
        remoteViews.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        remoteViews.setTextViewText(R.id.rtimetv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.rtimetv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }

        // The device zone is applied until weather data provides the location's own zone.
        applyDefaultTimeZone(remoteViews);
        remoteViews.setTextViewText(R.id.rtimetv_widget_date, formatDate(context, TimeZone.getDefault().getID()));

        remoteViews.setTextViewText(R.id.rtimetv_widget_address_name, address.getFormatted_address());
        // Bind default background
        remoteViews.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(""));

        boolean loadWeatherFromNetwork = false;
        if (weatherEntity != null) {
            // Starts at 0, which is what the clock shows, as GMT, if parsing the offset throws.
            int offsetGmt = 0;
            try {
                // The offset string is in hours from GMT; for example, "5.5" gives 5.5 × 3,600,000
                // = 19,800,000 ms. Both branches below then replace it with the zone's current
                // offset including DST, so the parsed value matters only as a check for whether
                // parsing succeeds.
                offsetGmt = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60f * 60f * 1000);
                // For the device's current location the device zone is used. For example, a +1h
                // raw offset with one hour of DST in effect gives 3,600,000 + 3,600,000 =
                // 7,200,000 ms.
                if (address.isCurrentAddress) {
                    TimeZone systemTimeZone = TimeZone.getDefault();
                    int systemOffset = systemTimeZone.getRawOffset();
                    if (systemTimeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        systemOffset += systemTimeZone.getDSTSavings();
                    }
                    if (offsetGmt != systemOffset) {
                        offsetGmt = systemOffset;
                    }
                } else {
                    // Saved locations use the entity's named zone. java.util.TimeZone returns GMT
                    // for an unknown id, which yields an offset of 0.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int calculateOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        calculateOffset += timeZone.getDSTSavings();
                    }
                    if (offsetGmt != calculateOffset) {
                        offsetGmt = calculateOffset;
                    }
                }
            } catch (Exception e) {
                // If parsing fails, the zone step is skipped and the clock is drawn with the
                // offset still at 0.
                DebugLog.loge(e);
            }

            // The date and clock are redrawn in the location's zone, replacing the device-time
            // values written above.
            remoteViews.setTextViewText(R.id.rtimetv_widget_date, formatDate(context, weatherEntity.getTimezone()));
            remoteViews.setTextViewText(R.id.rtimetv_widget_hour, TimeFormatter.formatTime(offsetGmt, "HH:mm"));
            remoteViews.setTextViewText(R.id.rtimetv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.rtimetv_widget_hour, TimeFormatter.formatTime(offsetGmt, "hh:mm"));
                remoteViews.setTextViewText(R.id.rtimetv_widget_hour_type, TimeFormatter.formatTime(offsetGmt, "a"));
            }

            applyTimeZone(remoteViews, weatherEntity.getTimezone());

            remoteViews.setTextViewText(R.id.rtimetv_widget_address_name, address.getFormatted_address());
            remoteViews.setTextViewText(R.id.rtimetv_widget_summary,
                    WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            remoteViews.setImageViewResource(R.id.rtimeiv_widget_summary,
                    WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // Bind default background
            remoteViews.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(weatherEntity.getCurrently().getIcon()));


            // Stored temperatures are treated as Fahrenheit. For "C" they are rounded before
            // conversion and again after it. Any other unit value falls through to the Fahrenheit
            // branch.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.rtimetv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.rtimetv_widget_temp_unit, "C");

                // Entry 0 of the daily data supplies today's high and low, so the daily list must
                // not be empty.
                remoteViews.setTextViewText(R.id.rtimetv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.rtimetv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                remoteViews.setTextViewText(R.id.rtimetv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                remoteViews.setTextViewText(R.id.rtimetv_widget_temp_unit, "F");

                remoteViews.setTextViewText(R.id.rtimetv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.rtimetv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // Clearing the bitmap leaves only the resource background chosen above from the
            // current icon.
            remoteViews.setImageViewBitmap(R.id.rtimeiv_background_widget, null);

            StringBuilder precipType_RainChance = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                precipType_RainChance.append("(");
                precipType_RainChance.append(WeatherUtils.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType()));
                precipType_RainChance.append(")");
            }
            try {
                precipType_RainChance.append(" ");
                precipType_RainChance.append((int)(Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null
                        ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                precipType_RainChance.append(" 0");
            }
            precipType_RainChance.append("%");

            // Reload data
            long timeDiff = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
            // 1,800,000 ms is 30 minutes. Older data is still displayed while a refresh is
            // requested, and only when the device is online.
            if (timeDiff >= 1800000L
                    && UtilsLib.isNetworkConnect(context)) {
                requestWeatherUpdate(context, address, null);
            }
        } else { // neu weatherEntity == null --> load lai gia tri weatherEntity
            // No request is made while the same location key is already loading, or when the
            // device is offline. In either case only the dashes below are shown.
            if (!WidgetHelper.loadingLocations.contains(location)
                    && UtilsLib.isNetworkConnect(context)) { // Chua load ve weatherEntity thi moi load
                // Forces the spinner on further down, even if the widget is not marked as
                // refreshing.
                loadWeatherFromNetwork = true;
                requestWeatherUpdate(context, address, null);
            }

            // Dashes fill every weather field so that stale values from a previous update are not
            // left in the layout.
            remoteViews.setTextViewText(R.id.rtimetv_widget_address_name, "--");
            remoteViews.setTextViewText(R.id.rtimetv_widget_summary, "--");

            remoteViews.setTextViewText(R.id.rtimetv_temp_max, "--");
            remoteViews.setTextViewText(R.id.rtimetv_temp_min, "--");

            remoteViews.setImageViewResource(R.id.rtimeiv_widget_summary,
                    WeatherUtils.getWeatherIcon(""));

            // Bind default background
            remoteViews.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(""));

            remoteViews.setTextViewText(R.id.rtimetv_widget_temperature, "--");
            remoteViews.setTextViewText(R.id.rtimetv_widget_temp_unit, "");
        }

        // Each action intent is built for this widget id, so the arrows and refresh button act on
        // the widget that was tapped.
        PendingIntent nextPendingIntent = buildActionIntent(context, widgetId,
                "com.realtimeforecast.weatherWIDGET_NEXT");
        PendingIntent previousPendingIntent = buildActionIntent(context, widgetId,
                "com.realtimeforecast.weatherWIDGET_PREVIOUS");
        PendingIntent refreshPendingIntent = buildActionIntent(context, widgetId,
                "com.realtimeforecast.weatherWIDGET_REFRESH");

        remoteViews.setOnClickPendingIntent(R.id.rtimeiv_next_widget, nextPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.rtimeiv_previous_widget, previousPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget, refreshPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));

        // The next and previous arrows appear only when locationCount is above 1.
        if (locationCount <= 1) {
            remoteViews.setViewVisibility(R.id.rtimeiv_next_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.rtimeiv_previous_widget, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.rtimeiv_next_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.rtimeiv_previous_widget, View.VISIBLE);
        }

        // Exactly one of the refresh button and its animation is visible at a time.
        if (WidgetHelper.isRefreshing(widgetId)) {
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.GONE);
        }
        // Applied after the refresh-state block so that a load started in this call always shows
        // the spinner.
        if (loadWeatherFromNetwork) { // dang load mang khi khong co du lieu
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        }

        // Bind config screen
        Intent intent = new Intent(context, ConfigScreen.class);
        // Setting the action to the widget id makes the intents of different widgets distinct
        // under Intent.filterEquals, even though every PendingIntent uses request code 0.
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // CLEAR_TASK together with NEW_TASK starts the config screen in a fresh task. The
        // placeholder path leaves CLEAR_TASK out.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent,WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        remoteViews.setOnClickPendingIntent(R.id.rtimerl_widget, pendingIntent);

        // Pushes the fully bound views. Nothing is shown to the user until this call.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Builds a weather-free layout showing device time and date. It always uses the plain 5x1
     * layout, whatever the device checks in getLayoutId would choose.
     */
    public RemoteViews buildPlaceholderViews(Context context, int widgetId) {
    RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.view_widget_5x1);

        // The day name plus a date pattern that TimeFormatter chooses for the context and the
        // current time.
        remoteViews.setTextViewText(R.id.rtimetv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + TimeFormatter.getDatePattern(context, System.currentTimeMillis())));

        remoteViews.setTextViewText(R.id.rtimetv_widget_hour_type, "");
        remoteViews.setTextViewText(R.id.rtimetv_widget_temp_unit, "");
        remoteViews.setTextViewText(R.id.rtimetv_widget_address_name, "--");
        remoteViews.setTextViewText(R.id.rtimetv_widget_temperature, "--");
        remoteViews.setTextViewText(R.id.rtimetv_widget_summary, "--");
        remoteViews.setImageViewResource(R.id.rtimeiv_widget_summary, R.drawable.ic_cloudy_max);

        // Unlike populateViews, the AM/PM marker goes inside the hour text and the separate
        // hour_type view stays empty.
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        applyDefaultTimeZone(remoteViews);

        // Bind config screen
        Intent intent = new Intent(context, ConfigScreen.class);
        intent.setAction(String.valueOf(widgetId));
        // This path passes the widget id as an extra, while populateViews passes the formatted
        // address under a different key.
        intent.putExtra("appWidgetId", widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent,WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        remoteViews.setOnClickPendingIntent(R.id.rtimerl_widget, pendingIntent);

        return remoteViews;
    }

    /**
     * The widget occupies a single row.
     */
    @Override
    public int getRowCount() {
        return 1;
    }
}
