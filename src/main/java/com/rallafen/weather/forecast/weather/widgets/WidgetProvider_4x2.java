/*
 * Renders a two-row home-screen weather widget with the clock, the date, current conditions,
 * temperature, rain chance and humidity for the location the widget is set to. updateWidget
 * resolves that location's address. With no address it pushes a placeholder layout; otherwise it
 * cancels any earlier load and starts a WeatherLoadTask, which loads the weather off the main
 * thread and hands the result to onWeatherLoaded. populateViews fills the RemoteViews from the
 * weather entity, or with dashes when there is none, and wires the next, previous, refresh and
 * configuration taps before pushing the views to AppWidgetManager. The refreshTask field is shared
 * across updateWidget calls on this provider instance, so each new update cancels the load started
 * by the previous one.
 */
package com.rallafen.weather.forecast.weather.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.rallafen.weather.forecast.weather.activities.ConfigScreen;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.utils.BackgroundResolver;
import com.rallafen.weather.forecast.weather.utils.TimeFormatter;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.widgets.base.BaseWidgetProvider;
import com.realtimeforecast.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_4x2 extends BaseWidgetProvider {
    /**
     * Holds the load most recently started by updateWidget. A cancelled AsyncTask delivers to
     * onCancelled instead of onPostExecute, so a superseded load never reaches onWeatherLoaded.
     */
    private WeatherLoadTask refreshTask = null;

    /**
     * The checks run in order and the first match wins, so a device matching both the Note8 and S8
     * checks gets the Note8 layout. The hl layout is the one variant where populateViews also
     * fills the daily max and min temperatures.
     */
    public int getLayoutId(Context context) {
        if (isNote8(context)) {
            return R.layout.view_widget_4x2_note8;
        } else if (isS8(context)) {
            return R.layout.view_widget_4x2_s8;
        } else if (useHlLayout(context)) {
            return R.layout.view_widget_4x2_hl;
        }
        return R.layout.view_widget_4x2;
    }

    @Override
    public Class getProviderClass() {
        return WidgetProvider_4x2.class;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The resolver is created on the first update and reused by later updates and by every
        // WeatherLoadTask.
        if (locationResolver == null) {
            locationResolver = new LocationResolver();
        }
        int locationIndex = WidgetHelper.getLocationIndex(context, appWidgetId);
        // A null address sends the widget down the placeholder path below.
        Address address = locationResolver.getAddress(context, locationIndex, appWidgetId);

        // Built before the branch and handed to the task, which carries it through to
        // onWeatherLoaded.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));


        if (address == null) {
            RemoteViews views = buildPlaceholderViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);

        } else {
            // The same key is passed to loadWeather and is checked against
            // WidgetHelper.loadingLocations in populateViews, so both must derive it identically
            // from the coordinates.
            String locationKey = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
            refreshTask= new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey);
            // doInBackground ignores its arguments, so the empty string is only there to satisfy
            // execute.
            refreshTask.execute("");
        }
    }

    @Override
    protected void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String locationKey,WeatherEntity weatherEntity) {
        // These first settings use the device clock and default zone, so they are what remains on
        // screen when weatherEntity is null.
        prepareViews(remoteViews);
        remoteViews.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        remoteViews.setTextViewText(R.id.rtimetv_widget_hour_type, "");
        // The 24-hour text is written first and then overwritten in 12-hour mode. The AM/PM field
        // is cleared beforehand, so 24-hour mode shows no marker; at 14:05 the 12-hour branch
        // gives "02:05" and the locale's PM marker.
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.rtimetv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        applyDefaultTimeZone(remoteViews);
        remoteViews.setTextViewText(R.id.rtimetv_widget_date, formatDate(context, TimeZone.getDefault().getID()));
        remoteViews.setTextViewText(R.id.rtimetv_widget_address_name, address.getFormatted_address());
        remoteViews.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(""));
        boolean isNeedRefresh = false;
        if (weatherEntity != null) {
            int timeOffset = 0;
            try {
                // The offset arrives as hours in text, so "5.5" becomes 19,800,000 ms. If parsing
                // throws, timeOffset stays 0 and the clock is shown in UTC.
                timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                // The offset reported with the data is replaced by the one of the matching time zone
                if (address.isCurrentAddress) {
                    // For the device's own location the device zone decides, DST included: a raw
                    // offset of 3,600,000 ms with 3,600,000 ms of DST savings in effect gives
                    // 7,200,000 ms.
                    int currentOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        currentOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (timeOffset != currentOffset) {
                        timeOffset = currentOffset;
                    }
                } else {
                    // An unknown zone ID yields GMT from TimeZone.getTimeZone, so timeOffset becomes 0
                    // rather than keeping the parsed offset.
                    TimeZone currentTimezone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int offset = currentTimezone.getRawOffset();
                    if (currentTimezone.inDaylightTime(Calendar.getInstance().getTime())) {
                        offset = offset + currentTimezone.getDSTSavings();
                    }
                    if (timeOffset != offset) {
                        timeOffset = offset;
                    }
                }
            } catch (Exception e) {
                // The exception is only logged; timeOffset keeps whatever value it held when the
                // throw happened, and rendering continues.
                DebugLog.loge(e);
            }
            remoteViews.setTextViewText(R.id.rtimetv_widget_date, formatDate(context, weatherEntity.getTimezone()));
            // This repeats the same 24-hour-then-12-hour overwrite as above, now shifted by
            // timeOffset instead of using the device clock.
            remoteViews.setTextViewText(R.id.rtimetv_widget_hour, TimeFormatter.formatTime(timeOffset, "HH:mm"));
            remoteViews.setTextViewText(R.id.rtimetv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.rtimetv_widget_hour, TimeFormatter.formatTime(timeOffset, "hh:mm"));
                remoteViews.setTextViewText(R.id.rtimetv_widget_hour_type, TimeFormatter.formatTime(timeOffset, "a"));
            }
            applyTimeZone(remoteViews,weatherEntity.getTimezone());

            remoteViews.setTextViewText(R.id.rtimetv_widget_address_name, address.getFormatted_address());
            remoteViews.setTextViewText(R.id.rtimetv_widget_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(),context));
            remoteViews.setImageViewResource(R.id.rtimeiv_widget_summary, WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            remoteViews.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(weatherEntity.getCurrently().getIcon()));
            // The stored temperature is treated as Fahrenheit and converted only for "C". It is
            // rounded to a whole degree before conversion and again after, so 71.6 enters the
            // conversion as 72.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.rtimetv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.rtimetv_widget_temp_unit, "C");
                if (useHlLayout(context)) {
                    // This reads the first daily entry, so in the hl layout the daily data list
                    // must be non-empty or get(0) throws and the widget is not updated.
                    remoteViews.setTextViewText(R.id.rtimetv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.rtimetv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                }
            } else {
                remoteViews.setTextViewText(R.id.rtimetv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                remoteViews.setTextViewText(R.id.rtimetv_widget_temp_unit, "F");
                if (useHlLayout(context)) {
                    remoteViews.setTextViewText(R.id.rtimetv_widget_temperature_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                    remoteViews.setTextViewText(R.id.rtimetv_widget_temperature_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                }
            }

            // Clears any bitmap previously set on this image view.
            remoteViews.setImageViewBitmap(R.id.rtimeiv_background_widget, null);
            StringBuilder chance_of_rain_builder = new StringBuilder();
            // The bracketed precipitation type appears only when WeatherUtils reports a type, so
            // the text reads "(type) 40%" or " 40%".
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                chance_of_rain_builder.append("(");
                chance_of_rain_builder.append(WeatherUtils.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType()));
                chance_of_rain_builder.append(")");
            }
            try {
                chance_of_rain_builder.append(" ");
                // A null probability counts as "0". The int cast truncates rather than rounds the
                // float product.
                chance_of_rain_builder.append((int) (100 * Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability())));
            } catch (NumberFormatException e) {
                // Runs after the space has already been appended, so a bad value ends up as two
                // spaces before the 0.
                chance_of_rain_builder.append(" 0");
            }
            chance_of_rain_builder.append("%");
            remoteViews.setTextViewText(R.id.rtimetv_widget_chance_of_rain, chance_of_rain_builder.toString());
            // Humidity is a fraction: 0.63 becomes "63%".
            remoteViews.setTextViewText(R.id.rtimetv_widget_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            // Data older than 1,800,000 ms (30 minutes) triggers a new request when the network is
            // up. This render still shows the older data.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                requestWeatherUpdate(context, address, null);
            }
        } else {
            // loadingLocations keeps repeated updates from queuing a second request for a location
            // already being fetched.
            if (!WidgetHelper.loadingLocations.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                requestWeatherUpdate(context, address, null);
                // Set so the refresh animation shows for the request just started, even before
                // WidgetHelper reports this widget as refreshing.
                isNeedRefresh = true;
            }

            // Every weather field shows a dash until a result arrives, and the address name is
            // dashed as well.
            remoteViews.setTextViewText(R.id.rtimetv_widget_address_name, "--");
            remoteViews.setTextViewText(R.id.rtimetv_widget_summary, "--");
            remoteViews.setImageViewResource(R.id.rtimeiv_widget_summary, WeatherUtils.getWeatherIcon(""));
            remoteViews.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(""));
            remoteViews.setTextViewText(R.id.rtimetv_widget_temperature, "--");
            remoteViews.setTextViewText(R.id.rtimetv_widget_temp_unit, "");

        }

        // Each tap action is built per widget id, so the arrows and refresh button act on this
        // widget only.
        PendingIntent nextPending = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_NEXT");
        PendingIntent previousPending = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_PREVIOUS");
        PendingIntent refreshingPending = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_REFRESH");


        remoteViews.setOnClickPendingIntent(R.id.rtimeiv_next_widget, nextPending);
        remoteViews.setOnClickPendingIntent(R.id.rtimeiv_previous_widget, previousPending);
        remoteViews.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget, refreshingPending);

        // The animated refresh view gets its own intent, built with 11 in place of the widget id
        // and the "fake" action instead of the refresh action.
        remoteViews.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));

        // With zero or one saved location there is nothing to step through, so both arrows are
        // hidden.
        if (locationCount <= 1) {
            remoteViews.setViewVisibility(R.id.rtimeiv_next_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.rtimeiv_previous_widget, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.rtimeiv_next_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.rtimeiv_previous_widget, View.VISIBLE);
        }
        if (WidgetHelper.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.GONE);
        }

        // Applied after the isRefreshing check so that it wins over it.
        if (isNeedRefresh) {
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, ConfigScreen.class);
        // PendingIntents are matched on action but not on extras. With request code 0 and
        // FLAG_UPDATE_CURRENT, using the widget id as the action keeps one PendingIntent per
        // widget instead of one shared by all widgets carrying the last extras.
        intent.setAction(String.valueOf(appWidgetId));
        // address is dereferenced here and earlier on both branches, so populateViews needs a
        // non-null address.
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.rtimerl_widget, PendingIntent.getActivity(context, 0, intent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)));
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Always uses the base layout, whichever variant getLayoutId would pick. In 12-hour mode it
     * puts time and marker into the hour field as one "hh:mm a" string rather than splitting them
     * like populateViews. The date is prefixed with the weekday.
     */
    public RemoteViews buildPlaceholderViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x2);
        views.setTextViewText(R.id.rtimetv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + TimeFormatter.getDatePattern(context, System.currentTimeMillis())));
        views.setTextViewText(R.id.rtimetv_widget_hour_type, "");
        views.setTextViewText(R.id.rtimetv_widget_temp_unit, "");
        views.setTextViewText(R.id.rtimetv_widget_address_name, "--");
        views.setTextViewText(R.id.rtimetv_widget_temperature, "--");
        views.setTextViewText(R.id.rtimetv_widget_summary, "--");
        views.setImageViewResource(R.id.rtimeiv_widget_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        applyDefaultTimeZone(views);
        Intent intent = new Intent(context, ConfigScreen.class);
        intent.setAction(String.valueOf(appWidgetId));
        // This path passes the widget id as the extra, where populateViews passes the address name
        // under KEY_LOCATION_WIDGET. Its flags also lack FLAG_ACTIVITY_CLEAR_TASK.
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        views.setOnClickPendingIntent(R.id.rtimerl_widget, PendingIntent.getActivity(context, 0, intent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)));
        return views;
    }

    @Override
    public int getRowCount() {
        return 2;
    }


    /**
     * A non-static inner class, so it reads the provider's locationResolver when it runs.
     * doInBackground runs on a worker thread and onPostExecute on the main thread.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews remoteViews;

        private Address address;
        private String locationKey;

        /**
         * Captures everything onWeatherLoaded needs, so the result is applied to the same widget,
         * views and address the load was started for.
         */
        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // Runs off the main thread. Its result, null included, is passed unchanged to
            // onPostExecute.
            return locationResolver.loadWeather(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Skipped when the task was cancelled by a newer updateWidget call, because AsyncTask
            // calls onCancelled in that case.
            onWeatherLoaded(context, appWidgetManager, widgetId, remoteViews, address, locationKey, weatherEntity);
        }
    }
}
