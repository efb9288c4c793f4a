/*
 * Renders a one-row 4x1 home-screen weather widget for one saved location per widget id.
 * updateWidget resolves the widget's address. With no address it pushes a placeholder. Otherwise
 * it cancels the previous WeatherFetchTask and starts a new one, which loads weather in the
 * background and passes the result, possibly null, to the inherited onWeatherLoaded. populateViews
 * fills the clock, date, place name, condition, temperature and buttons from the weather data in
 * the location's own time zone. When the data is missing or stale, it asks for a fresh update. The
 * updateTask field and the inherited locationResolver, timeFormat, temperatureUnit and
 * locationCount are shared state read across these calls.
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

/**
 * Implementation of App Widget functionality.
 */
public class WidgetProvider_4x1 extends BaseWidgetProvider {

    /**
     * Only the most recent task is tracked. A task cancelled through this field does not reach
     * onPostExecute, so its views are never pushed.
     */
    private WeatherFetchTask updateTask = null;

    /**
     * The checks run in order and the first match wins: a device for which both isNote8 and isS8
     * hold gets the note8 layout. The default layout is used when none match.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_4x1;
        if (isNote8(context)) {
            layoutId = R.layout.view_widget_4x1_note8;
        } else if (isS8(context)) {
            layoutId = R.layout.view_widget_4x1_s8;
        } else if (useHlLayout(context)) {
            layoutId = R.layout.view_widget_4x1_hl;
        }
        return layoutId;
    }

    @Override
    public Class getProviderClass() {
        return WidgetProvider_4x1.class;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        // Created lazily, because both this method and WeatherFetchTask.doInBackground read it.
        if (locationResolver == null) {
            locationResolver = new LocationResolver();
        }
        int addressIndex = WidgetHelper.getLocationIndex(context, appWidgetId);
        Address address = locationResolver.getAddress(context, addressIndex, appWidgetId);
        // These views are used only on the fetch path; the placeholder path builds its own from
        // the default layout.
        RemoteViews _views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
        } else {
            // The key is derived from the address's latitude and longitude. The background load
            // uses it, and populateViews checks it against WidgetHelper.loadingLocations.
            String locationKey = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            if (updateTask != null) {
                updateTask.cancel(true);
            }
            updateTask = new WeatherFetchTask(context, appWidgetManager, appWidgetId, _views, address, locationKey);
            // The "" argument is ignored by doInBackground.
            updateTask.execute("");
        }
    }

    @Override
    protected void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews _views, Address address, String locationKey, WeatherEntity data) {
        prepareViews(_views);

        int curTimeZoneOffset = 0;
        boolean isRequestRefresh = false;

        // The device-clock time is written first as a fallback; when data is present it is
        // overwritten below with the location's time.
        _views.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        _views.setTextViewText(R.id.rtimetv_widget_hour_type, "");
        // In "12h" mode the time is split into "hh:mm" and the AM/PM marker "a"; otherwise
        // hour_type is left empty.
        if (WidgetProvider_4x1.this.timeFormat.equals("12h")) {
            _views.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            _views.setTextViewText(R.id.rtimetv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        applyDefaultTimeZone(_views);
        String curTimeZoneId = TimeZone.getDefault().getID();
        String dateLabel = formatDate(context, curTimeZoneId);
        _views.setTextViewText(R.id.rtimetv_widget_date, dateLabel);
        _views.setTextViewText(R.id.rtimetv_widget_address_name, address.getFormatted_address());
        _views.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(""));
        if (data != null) {
            try {
                // The offset string is in hours and is converted to milliseconds: "5.5" gives 5.5
                // * 3600000 = 19800000. The branches below then replace it with a zone-derived
                // value.
                curTimeZoneOffset = (int) (Float.parseFloat(data.getOffset()) * 60 * 60 * 1000);
                // For the current location, the device's default zone wins. Its raw offset, plus
                // DST savings when daylight time is in effect now, replaces the parsed offset,
                // e.g. 3600000 + 3600000 = 7200000.
                if (address.isCurrentAddress) {
                    int tz_offset_raw_default = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        tz_offset_raw_default += TimeZone.getDefault().getDSTSavings();
                    }
                    if (curTimeZoneOffset != tz_offset_raw_default) {
                        curTimeZoneOffset = tz_offset_raw_default;
                    }
                } else {
                    // For other addresses, the offset comes from the data's time zone id. Java's
                    // TimeZone.getTimeZone returns GMT for an unknown id, which gives 0.
                    TimeZone tz = TimeZone.getTimeZone(data.getTimezone());
                    int tz_offset_raw = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        tz_offset_raw += tz.getDSTSavings();
                    }
                    if (curTimeZoneOffset != tz_offset_raw) {
                        curTimeZoneOffset = tz_offset_raw;
                    }
                }
            } catch (Exception e) {
                // If getOffset does not parse, curTimeZoneOffset stays 0 and the clock below is
                // formatted with a zero offset.
                DebugLog.loge(e);
            }

            // The date shown earlier in the device zone is recomputed in the location's zone.
            dateLabel = WidgetProvider_4x1.this.formatDate(context, data.getTimezone());
            _views.setTextViewText(R.id.rtimetv_widget_date, dateLabel);
            String timepattern = "HH:mm";
            _views.setTextViewText(R.id.rtimetv_widget_hour, TimeFormatter.formatTime(curTimeZoneOffset, timepattern));
            _views.setTextViewText(R.id.rtimetv_widget_hour_type, "");
            if (WidgetProvider_4x1.this.timeFormat.equals("12h")) {
                _views.setTextViewText(R.id.rtimetv_widget_hour, TimeFormatter.formatTime(curTimeZoneOffset, "hh:mm"));
                _views.setTextViewText(R.id.rtimetv_widget_hour_type, TimeFormatter.formatTime(curTimeZoneOffset, "a"));
            }
            applyTimeZone(_views, data.getTimezone());
            _views.setTextViewText(R.id.rtimetv_widget_address_name, address.getFormatted_address());
            _views.setTextViewText(R.id.rtimetv_widget_summary, WeatherUtils.translateSummary(data.getCurrently().getSummary(), context));
            _views.setImageViewResource(R.id.rtimeiv_widget_summary, WeatherUtils.getWeatherIcon(data.getCurrently().getSummary(), data.getCurrently().getIcon()));
            _views.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(data.getCurrently().getIcon()));

            if (WidgetProvider_4x1.this.temperatureUnit.equals("C")) {
                // Rounded to a whole degree before conversion and again after, e.g. 72.6 becomes
                // 73 before fahrenheitToCelsius.
                _views.setTextViewText(R.id.rtimetv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(data.getCurrently().getTemperature())))));
                _views.setTextViewText(R.id.rtimetv_widget_temp_unit, "C");
            } else {
                // The stored temperature is treated as Fahrenheit and shown with a single
                // rounding: 72.6 shows as 73.
                _views.setTextViewText(R.id.rtimetv_widget_temperature, String.valueOf(Math.round(data.getCurrently().getTemperature())));
                _views.setTextViewText(R.id.rtimetv_widget_temp_unit, "F");
            }

            _views.setImageViewBitmap(R.id.rtimeiv_background_widget, null);

            StringBuilder precipInfo = new StringBuilder();
            int percent = 0;
            if (!WeatherUtils.isPrecipTypeEmpty(context, data.getCurrently().getPrecipType())) {
                precipInfo.append("(");
                precipInfo.append(WeatherUtils.getPrecipTypeText(context, data.getCurrently().getPrecipType()));
                precipInfo.append(")");
            }
            try {
                precipInfo.append(" ");
                percent = (int) (Float.parseFloat(data.getCurrently().getPrecipProbability() == null ? "0" : data.getCurrently().getPrecipProbability()) * 100);
                precipInfo.append(percent);

            } catch (NumberFormatException e) {
                precipInfo.append(" 0");
            }
            precipInfo.append("%");
            // Data 30 minutes (1800000 ms) or older triggers an update request when the network is
            // up. This render still shows the old values.
            long latestUpdatedTime = data.getUpdatedTime();
            if ((System.currentTimeMillis() - latestUpdatedTime) >= 30 * 60 * 1000) {
                if (UtilsLib.isNetworkConnect(context))
                    requestWeatherUpdate(context, address, null);
            }
        } else {
            // With no data, an update is requested only when the location is not already loading
            // and the network is up. isRequestRefresh then forces the spinner on below. The place
            // name is also replaced with "--".
            if (!WidgetHelper.loadingLocations.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                requestWeatherUpdate(context, address, null);
                isRequestRefresh = true;
            }
            _views.setTextViewText(R.id.rtimetv_widget_address_name, "--");
            _views.setTextViewText(R.id.rtimetv_widget_summary, "--");
            _views.setImageViewResource(R.id.rtimeiv_widget_summary, WeatherUtils.getWeatherIcon(""));
            _views.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(""));
            _views.setTextViewText(R.id.rtimetv_widget_temperature, "--");
            _views.setTextViewText(R.id.rtimetv_widget_temp_unit, "");

        }

        // Each button gets a PendingIntent built by buildActionIntent for this widget id, told
        // apart by its action string.
        PendingIntent nextPendingIntent = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_NEXT");
        PendingIntent previousPendingIntent = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_PREVIOUS");
        PendingIntent refreshPendingIntent = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_REFRESH");

        _views.setOnClickPendingIntent(R.id.rtimeiv_next_widget, nextPendingIntent);
        _views.setOnClickPendingIntent(R.id.rtimeiv_previous_widget, previousPendingIntent);
        _views.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget, refreshPendingIntent);
        // The spinner gets its own intent, built with 11 and action "fake", so a tap on it during
        // a refresh does not send the refresh action.
        PendingIntent emptyPendingIntent = buildActionIntent(context, 11, "fake");
        _views.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget_animation, emptyPendingIntent);
        // With a location count of 0 or 1 the navigation arrows are hidden.
        if (locationCount <= 1) {
            _views.setViewVisibility(R.id.rtimeiv_next_widget, View.GONE);
            _views.setViewVisibility(R.id.rtimeiv_previous_widget, View.GONE);
        } else {
            _views.setViewVisibility(R.id.rtimeiv_next_widget, View.VISIBLE);
            _views.setViewVisibility(R.id.rtimeiv_previous_widget, View.VISIBLE);
        }
        // While WidgetHelper reports this widget as refreshing, the spinner takes the place of the
        // refresh button.
        if (WidgetHelper.isRefreshing(appWidgetId)) {
            _views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            _views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        } else {
            _views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.VISIBLE);
            _views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.GONE);
        }
        // A request made in this call shows the spinner even if WidgetHelper does not yet report a
        // refresh for this widget.
        if (isRequestRefresh) {
            _views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            _views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        }
        // Setting the action to the widget id keeps each widget's intent distinct. With request
        // code 0 and FLAG_UPDATE_CURRENT, intents that differ only in extras would share one
        // PendingIntent, and each update would overwrite the location extra.
        Intent mainActIntent = new Intent(context, ConfigScreen.class);
        mainActIntent.setAction(String.valueOf(appWidgetId));
        mainActIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // FLAG_ACTIVITY_CLEAR_TASK clears the existing task on launch. The placeholder's intent
        // omits it, and carries the widget id extra instead of the place name.
        mainActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent mainActPendingIntent = PendingIntent.getActivity(context, 0,
                mainActIntent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        _views.setOnClickPendingIntent(R.id.rtimerl_widget, mainActPendingIntent);
        // Pushes the full view set, replacing everything the widget showed before.
        appWidgetManager.updateAppWidget(appWidgetId, _views);
    }


    /**
     * Always uses the default 4x1 layout, whatever the device checks in getLayoutId return. In
     * "12h" mode the time and AM/PM marker go into the hour view as one "hh:mm a" string.
     */
    public RemoteViews buildPlaceholderViews(Context context, int appWidgetId) {
        int layoutId = R.layout.view_widget_4x1;
        RemoteViews _views = new RemoteViews(context.getPackageName(), layoutId);
        // The date is a weekday prefix "EEE, " followed by the pattern TimeFormatter chooses for
        // this context.
        String dateLabel = UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + TimeFormatter.getDatePattern(context, System.currentTimeMillis()));
        _views.setTextViewText(R.id.rtimetv_widget_date, dateLabel);
        _views.setTextViewText(R.id.rtimetv_widget_hour_type, "");
        _views.setTextViewText(R.id.rtimetv_widget_temp_unit, "");
        _views.setTextViewText(R.id.rtimetv_widget_address_name, "--");
        _views.setTextViewText(R.id.rtimetv_widget_temperature, "--");
        _views.setTextViewText(R.id.rtimetv_widget_summary, "--");
        _views.setImageViewResource(R.id.rtimeiv_widget_summary, R.drawable.ic_cloudy_max);
        if (WidgetProvider_4x1.this.timeFormat.equals("12h")) {
            _views.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            _views.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        applyDefaultTimeZone(_views);
        Intent mainActIntent = new Intent(context, ConfigScreen.class);
        mainActIntent.setAction(String.valueOf(appWidgetId));
        mainActIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        mainActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent mainActPendingIntent = PendingIntent.getActivity(context, 0,
                mainActIntent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        _views.setOnClickPendingIntent(R.id.rtimerl_widget, mainActPendingIntent);
        return _views;
    }

    @Override
    public int getRowCount() {
        // This widget's layout has a single row.
        return 1;
    }

    /**
     * Loads weather off the main thread; the result, possibly null, goes to onWeatherLoaded on the
     * main thread.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {
        /**
         * These are captured at construction and handed unchanged to onWeatherLoaded after the
         * load.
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
        protected WeatherEntity doInBackground(String... strings) {
            // Runs on a worker thread and shares the outer instance's locationResolver.
            return locationResolver.loadWeather(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity data) {
            // Runs on the main thread, so onWeatherLoaded can update the widget directly.
            WidgetProvider_4x1.this.onWeatherLoaded(context, appWidgetManager, appWidgetId, views, address, locationKey, data);
        }
    }

}
