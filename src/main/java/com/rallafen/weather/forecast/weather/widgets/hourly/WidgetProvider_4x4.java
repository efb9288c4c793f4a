/*
 * Drives a 4x4 home screen widget that shows current weather, today's high and low, rain chance,
 * humidity and hourly and daily lists for the location chosen for that widget. updateWidget
 * resolves the address, builds RemoteViews from one of several layouts and starts a
 * WeatherLoadTask, which reads cached weather off the main thread and passes it to
 * onWeatherLoaded. populateViews fills the views from that weather, or with placeholders when none
 * is cached. It asks for fresh data when the cache is at least 30 minutes old, or when there is no
 * cache and no load is already running, and only if the network is up. It then wires the click
 * intents and pushes the result to AppWidgetManager. When no address resolves, a separate empty
 * layout that opens ConfigScreen is shown instead.
 */
package com.rallafen.weather.forecast.weather.widgets.hourly;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.rallafen.weather.forecast.weather.utils.BackgroundResolver;
import com.rallafen.weather.forecast.weather.utils.TimeFormatter;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.activities.ConfigScreen;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.widgets.base.BaseWidgetProvider;
import com.rallafen.weather.forecast.weather.widgets.LocationResolver;
import com.rallafen.weather.forecast.weather.widgets.WidgetHelper;
import com.realtimeforecast.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetProvider_4x4 extends BaseWidgetProvider {

    /**
     * Holds the most recent load; updateWidget cancels it before starting a new one, so only the
     * latest result is drawn.
     */
    private WeatherLoadTask loadTask = null;

    /**
     * Tests isNote8, isS8 and useHlLayout in that order and returns the layout of the first that
     * passes, so when more than one passes the earlier one wins; the plain 4x4 layout is the
     * fallback.
     */
    public int getLayoutId(Context mContext) {

        if (isNote8(mContext)) {
            return R.layout.view_widget_4x4_note8;
        } else if (isS8(mContext)) {
            return R.layout.view_widget_4x4_s8;
        } else if (useHlLayout(mContext)) {
            return R.layout.view_widget_4x4_hl;
        }
        return R.layout.view_widget_4x4;
    }

    @Override
    public Class getProviderClass() {
        return (WidgetProvider_4x4.class);
    }

    @Override
    public int getRowCount() {
        return (4);
    }

    /**
     * Works out which location the widget shows, then either draws the empty view at once or loads
     * weather asynchronously; the RemoteViews built here are filled later by the load task, not
     * returned.
     */
    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (locationResolver == null) {
            locationResolver = new LocationResolver();
        }

        int locationIndex = WidgetHelper.getLocationIndex(context, appWidgetId);

        Address address = locationResolver.getAddress(context, locationIndex, appWidgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // With no address there is nothing to key the weather on, so the empty layout is pushed
        // directly and no load task starts.
        if (address == null) {
            RemoteViews errorView = buildEmptyView(context, appWidgetId);

            appWidgetManager.updateAppWidget(appWidgetId, errorView);
            return;
        }

        // This key finds the cached weather and is the same key checked in
        // WidgetHelper.loadingLocations.
        String key = WeatherUtils.getLocationKey(Double.valueOf(address.getGeometry().getLocation().getLat()),
                Double.valueOf(address.getGeometry().getLocation().getLng()));

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older, slower
        // load cannot overwrite the views this newer one will draw.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, key);
        loadTask.execute("");
    }

    /**
     * Time and date are first set from the device clock so the placeholder view still shows them,
     * and are overwritten once weather exists; click intents and visibility are applied on both
     * paths before the final push.
     */
    @Override
    protected void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address,
                                   String locationKey, WeatherEntity weatherEntity) {
        Intent intent;

        prepareViews(views);

        views.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.rtimetv_widget_hour_type, "");

        // The 12h form splits the clock into hh:mm and a separate AM/PM field; the 24h form leaves
        // that field blank.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.rtimetv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }

        applyDefaultTimeZone(views);

        views.setTextViewText(R.id.rtimetv_widget_date, formatDate(context, TimeZone.getDefault().getID()));

        views.setTextViewText(R.id.rtimetv_widget_address_name, address.getFormatted_address());

        views.setImageViewResource(R.id.rtimeiv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

        boolean loading = false;

        if (weatherEntity != null) {
            // The offset text is in hours and becomes milliseconds, for example "5.5" gives 5.5 ×
            // 3,600,000 = 19,800,000; a null or unparseable value is logged and leaves 0, so times
            // are formatted with no offset.
            int timeOffset = 0;
            try {
                timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }

            // Date and clock now follow the location's own timezone and offset rather than the
            // device's.
            views.setTextViewText(R.id.rtimetv_widget_date, formatDate(context, weatherEntity.getTimezone()));
            views.setTextViewText(R.id.rtimetv_widget_hour, TimeFormatter.formatTime(timeOffset, "HH:mm"));
            views.setTextViewText(R.id.rtimetv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.rtimetv_widget_hour, TimeFormatter.formatTime(timeOffset, "hh:mm"));
                views.setTextViewText(R.id.rtimetv_widget_hour_type, TimeFormatter.formatTime(timeOffset, "a"));
            }

            applyTimeZone(views, weatherEntity.getTimezone());

            views.setTextViewText(R.id.rtimetv_widget_address_name, address.getFormatted_address());

            views.setTextViewText(R.id.rtimetv_widget_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));

            views.setImageViewResource(R.id.rtimeiv_widget_summary,
                    WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));

            views.setImageViewResource(R.id.rtimeiv_default_background_widget, (BackgroundResolver.getBackground(weatherEntity.getCurrently().getIcon())));

            // In Celsius mode each Fahrenheit value is rounded, converted, then rounded again, so
            // 71.6 is taken as 72 before fahrenheitToCelsius; today's high and low come from the
            // first daily entry, so the daily list must hold at least one item.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.rtimetv_widget_temperature_max,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));

                views.setTextViewText(R.id.rtimetv_widget_temperature_min,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));

                views.setTextViewText(R.id.rtimetv_widget_temperature,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));

                views.setTextViewText(R.id.rtimetv_widget_temp_unit, "C");

            } else {
                // Fahrenheit values are shown as stored, only rounded, for example 71.6 shows as
                // 72.
                views.setTextViewText(R.id.rtimetv_widget_temperature_max,
                        String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));

                views.setTextViewText(R.id.rtimetv_widget_temperature_min,
                        String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));

                views.setTextViewText(R.id.rtimetv_widget_temperature,
                        String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));

                views.setTextViewText(R.id.rtimetv_widget_temp_unit, "F");
            }

            // Passing null clears any bitmap previously set on this image view.
            views.setImageViewBitmap(R.id.rtimeiv_background_widget, null);

            // The rain text is an optional bracketed precipitation type, a space, the probability
            // as a whole percent and a percent sign; with no type and probability "0.5" it reads "
            // 50%".
            StringBuilder strPre = new StringBuilder();

            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                strPre.append("(").append(WeatherUtils.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).append(")");
            }

            // A null probability counts as "0", and text that fails to parse is shown as 0 as
            // well.
            try {
                strPre.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" :
                        weatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                strPre.append(" ").append("0");
            }
            strPre.append("%");

            views.setTextViewText(R.id.rtimetv_widget_chance_of_rain, strPre.toString());
            // Humidity is a fraction here, so 0.62 becomes Math.round(62.0) = 62 and shows as
            // "62%".
            views.setTextViewText(R.id.rtimetv_widget_humidity,
                    String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");


            // Age of the cached data in milliseconds; at 30 minutes (1,800,000 ms) or more a
            // request is sent when the network is up, while the older data stays on screen
            // meanwhile.
            long oldTime = System.currentTimeMillis() - weatherEntity.getUpdatedTime();

            if (oldTime >= DateUtils.MINUTE_IN_MILLIS * 30) {
                if (UtilsLib.isNetworkConnect(context)) {
                    requestWeatherUpdate(context, address, null);
                }
            }
            bindListViews(context, views, appWidgetId);
            WeatherUtils.markWidgetUpdated(context, appWidgetId);

        } else {
            // Start a request only when this location is not already being loaded
            if (!WidgetHelper.loadingLocations.contains(locationKey)) {
                // loading is set only when a request actually starts here, and later forces the
                // refresh spinner on for this draw.
                if (UtilsLib.isNetworkConnect(context)) {
                    requestWeatherUpdate(context, address, null);
                    loading = true;
                }
            }

            // The address name is blanked too, even though an address was resolved.
            views.setTextViewText(R.id.rtimetv_widget_address_name, "--");
            views.setTextViewText(R.id.rtimetv_widget_summary, "--");


            views.setImageViewResource(R.id.rtimeiv_widget_summary, WeatherUtils.getWeatherIcon(""));
            views.setImageViewResource(R.id.rtimeiv_default_background_widget, (BackgroundResolver.getBackground("")));

            views.setTextViewText(R.id.rtimetv_widget_temperature, "");
            views.setTextViewText(R.id.rtimetv_widget_temp_unit, "");
            WeatherUtils.markWidgetUpdated(context, appWidgetId);
        }
        // Each control is bound to its own action string via buildActionIntent, so the receiver
        // can tell the clicks apart.
        PendingIntent pendingIntentNext = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_NEXT");
        PendingIntent pendingIntentPre = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_PREVIOUS");
        PendingIntent pendingIntentRefresh = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_REFRESH");

        PendingIntent pendingIntentHourly = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weather.WIDGET_HOURLY_NEXT");
        PendingIntent pendingIntentDaily = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weather.WIDGET_DAILY_NEXT");

        views.setOnClickPendingIntent(R.id.rtimeiv_next_widget, pendingIntentNext);
        views.setOnClickPendingIntent(R.id.rtimeiv_previous_widget, pendingIntentPre);
        views.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget, pendingIntentRefresh);

        // Rows in a collection view cannot carry their own PendingIntent, so these templates give
        // a shared base that each row's fill-in intent completes.
        views.setPendingIntentTemplate(R.id.rtimewidget_hourly_list, pendingIntentHourly);
        views.setPendingIntentTemplate(R.id.rtimewidget_daily_list, pendingIntentDaily);

        views.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));


        // Next and previous are hidden when locationCount is 0 or 1, since there is nothing to
        // move between.
        if (locationCount <= 1) {
            views.setViewVisibility(R.id.rtimeiv_next_widget, View.GONE);
            views.setViewVisibility(R.id.rtimeiv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.rtimeiv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.rtimeiv_previous_widget, View.VISIBLE);
        }

        // The static refresh icon and the spinning view are shown in turn, never together,
        // depending on whether this widget is marked as refreshing.
        if (WidgetHelper.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.GONE);
        }

        // A request started in this call shows the spinner even if the widget is not yet marked as
        // refreshing.
        if (loading) {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        }

        // The action is set to the widget id so each widget keeps a distinct PendingIntent; with
        // request code 0 and FLAG_UPDATE_CURRENT, intents differing only in extras would share one
        // and overwrite each other's address.
        intent = new Intent(context, ConfigScreen.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // CLEAR_TASK together with NEW_TASK starts ConfigScreen in a fresh task, clearing what
        // that task held.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        views.setOnClickPendingIntent(R.id.rtimell_widget, pendingIntent);
        // Pushes the whole view set, replacing whatever the widget showed before.
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    /**
     * Shows the device date and clock in the chosen time format, with a tap that opens
     * ConfigScreen for this widget.
     */
    public RemoteViews buildEmptyView(Context context, int mWidgetId) {
        Intent intent;
        RemoteViews remoteEmptyViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        remoteEmptyViews.setTextViewText(R.id.rtimetv_day_widget_empty,
                UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + TimeFormatter.getDatePattern(context, System.currentTimeMillis())));

        if (timeFormat.equals("12h")) {
            remoteEmptyViews.setTextViewText(R.id.rtimetv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteEmptyViews.setTextViewText(R.id.rtimetv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        intent = new Intent(context, ConfigScreen.class);
        intent.setAction(String.valueOf(mWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
        // Unlike the populated view, this intent carries the widget id instead of an address and
        // does not clear the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        remoteEmptyViews.setOnClickPendingIntent(R.id.rtimell_widget_empty, pendingIntent);
        return remoteEmptyViews;
    }

    /**
     * Reads the weather for one location off the main thread and hands it to onWeatherLoaded on
     * the main thread. The result may be null, which shows placeholders and may start a request.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        /**
         * Everything the draw needs is captured when the task is built, so onPostExecute updates
         * the same widget and view set that started the load.
         */
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews remoteViews;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.locationKey = locationKey;
        }

        /**
         * Runs off the main thread and ignores params; the lookup goes through the outer
         * locationResolver with locationKey, and its result is passed on unchanged.
         */
        @Override
        protected WeatherEntity doInBackground(String... params) {
            return (locationResolver.loadWeather(context, locationKey));
        }

        /**
         * Runs on the main thread, and only if the task was not cancelled.
         */
        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // update widget with weather information.
            onWeatherLoaded(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey, weatherEntity);
        }
    }
}
