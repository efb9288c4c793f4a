/*
 * Shows weather for one home-screen widget in a 5x2 transparent layout. updateWidget resolves the
 * widget's saved address on the calling thread. With no address it pushes a placeholder right
 * away; otherwise it starts WeatherLoadTask, which reads weather on a worker thread and hands the
 * result to the inherited onWeatherLoaded. populateViews fills either real values or dashes, and
 * asks for a new download when the weather is missing or at least 30 minutes old and the device is
 * online. It also sets the refresh button state and the tap targets, then pushes the views.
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
 * Transparent 5x2 weather widget. Weather is read off the main thread, then bound to RemoteViews
 * and pushed to the AppWidgetManager in populateViews.
 */
public class WidgetTransparentProvider_5x2 extends BaseWidgetProvider {

    /**
     * Holds only the latest load. updateWidget cancels it before starting another, whichever
     * widget id it belonged to, so one field is shared by every widget of this provider.
     */
    private WeatherLoadTask loadTask = null;

    /**
     * The checks run in order. A device that passes the Note8 check gets that layout even if later
     * checks would also pass, and the plain layout is the fallback.
     */
    public int getLayoutId(Context context) {
        if (isNote8(context))
            return R.layout.view_widget_transparent_5x2_note8;
        else if (isS8(context))
            return R.layout.view_widget_transparent_5x2_s8;
        if (useHlLayout(context))
            return R.layout.view_widget_transparent_5x2_hl;
        return R.layout.view_widget_transparent_5x2;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_5x2.class;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // Created on first use. The field is inherited and is reused by later updates and by the
        // background task's doInBackground.
        if (locationResolver == null)
            locationResolver = new LocationResolver();
        int locationIndex = WidgetHelper.getLocationIndex(context, widgetId);
        // A null result means the widget has no usable location, which sends it down the
        // placeholder path.
        Address address = locationResolver.getAddress(context, locationIndex, widgetId);

        // The layout is chosen now, on the calling thread, and the same RemoteViews object is
        // handed to the task to be filled later.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            // The placeholder uses its own fixed layout, not the device-specific one chosen just
            // above.
            appWidgetManager.updateAppWidget(widgetId, buildEmptyViews(context, widgetId));
        } else {

            // The key is derived only from latitude and longitude. It is used to load stored
            // weather and later to check whether that location is already being downloaded.
            String locationKey = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            // A cancelled AsyncTask calls onCancelled instead of onPostExecute. The earlier widget
            // therefore keeps whatever it last showed.
            if (loadTask != null)
                loadTask.cancel(true);
            loadTask = new WeatherLoadTask(context, appWidgetManager, widgetId, views, address, locationKey);
            // The string argument is ignored by doInBackground.
            loadTask.execute("");
        }
    }

    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs on a worker thread, so reading the weather does not block the main thread.
            return locationResolver.loadWeather(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread and passes along everything captured in the constructor, so
            // the views are bound for the widget that started this task.
            onWeatherLoaded(context, appWidgetManager, widgetId, views, address, locationKey, weatherEntity);
        }
    }

    /**
     * Fields such as temperatureUnit and timeFormat are inherited settings and are compared as the
     * literal strings "C" and "12h". The weather path reads the first daily entry, so it needs at
     * least one.
     */
    @Override
    protected void populateViews(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String locationKey, WeatherEntity weatherEntity) {
        boolean isLoading = false;
        prepareViews(views);

        views.setTextViewText(R.id.rtimetv_address_name, address.getFormatted_address());
        views.setTextViewText(R.id.rtimetv_widget_day, formatDate(context, TimeZone.getDefault().getID()));

        if (weatherEntity != null) {
            // Stays 0, which shows UTC time, if the reported offset cannot be parsed. For example
            // "5.5" hours becomes 5.5 × 3,600,000 = 19,800,000 ms.
            int timeZoneOffset = 0;
            try {
                // The reported offset is replaced by the offset of the device or location time zone
                timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60f * 60f * 1000f);
                // For the device's own location, the device zone wins. For example, a raw offset
                // of 3,600,000 ms plus 3,600,000 ms of daylight saving gives 7,200,000 ms. The
                // compare-then-assign means the parsed value is always replaced once parsing
                // succeeds.
                if (address.isCurrentAddress)
                {
                    int offsetCurrent = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                        offsetCurrent += TimeZone.getDefault().getDSTSavings();
                    if (timeZoneOffset != offsetCurrent)
                        timeZoneOffset = offsetCurrent;
                }
                else {
                    // TimeZone.getTimeZone returns GMT for an unknown id, so a bad timezone string
                    // yields an offset of 0 rather than an exception.
                    TimeZone gmtTimeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int gmtOffset = gmtTimeZone.getRawOffset();
                    if (gmtTimeZone.inDaylightTime(Calendar.getInstance().getTime()))
                        gmtOffset += gmtTimeZone.getDSTSavings();
                    if (timeZoneOffset != gmtOffset)
                        timeZoneOffset = gmtOffset;
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }

            views.setTextViewText(R.id.rtimetv_widget_day, formatDate(context, weatherEntity.getTimezone()));
            views.setTextViewText(R.id.rtimetv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // Humidity is a fraction, so 0.63 is shown as "63%".
            views.setTextViewText(R.id.rtimetv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            views.setTextViewText(R.id.rtimetv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            views.setImageViewResource(
                    R.id.rtimeiv_summary,
                    WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon())
            );
            views.setImageViewResource(R.id.rtimeiv_moon_phases,
                    WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()))
            );

            // Source temperatures are treated as Fahrenheit. They are rounded to whole degrees
            // first, then converted, then rounded again, so 71.6 is converted as 72.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.rtimetv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.rtimetv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.rtimetv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                // The Fahrenheit path only rounds to whole degrees, with no conversion.
                views.setTextViewText(R.id.rtimetv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.rtimetv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.rtimetv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }
            // In 12-hour mode the clock digits and the AM/PM marker go into separate views. In
            // 24-hour mode the marker view is blanked.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.rtimetv_time, TimeFormatter.formatTime(timeZoneOffset, "hh:mm"));
                views.setTextViewText(R.id.rtimetv_time_type, TimeFormatter.formatTime(timeZoneOffset, "a"));
            } else {
                views.setTextViewText(R.id.rtimetv_time, TimeFormatter.formatTime(timeZoneOffset, "HH:mm"));
                views.setTextViewText(R.id.rtimetv_time_type, "");
            }
            applyTimeZone(views, weatherEntity.getTimezone());

            StringBuilder stringBuilder = new StringBuilder();
            // Builds text such as "(Rain) 50%" from type text "Rain" and probability "0.5". With
            // no precipitation type it is " 50%", and a null probability gives " 0%".
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                stringBuilder.append("(");
                stringBuilder.append(WeatherUtils.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType()));
                stringBuilder.append(")");
            }
            try {
                stringBuilder.append(" ");
                stringBuilder.append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException ex) {
                stringBuilder.append(" ");
                stringBuilder.append("0");
            }
            stringBuilder.append("%");
            views.setTextViewText(R.id.rtimetv_rain_probability, stringBuilder.toString());
            views.setTextViewText(R.id.rtimetv_wind, WeatherUtils.formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // 1,800,000 ms is 30 minutes. Older data is still shown while a new download is
            // requested, and nothing is requested offline.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {
                if (UtilsLib.isNetworkConnect(context))
                    requestWeatherUpdate(context, address, null);
            }
        } else {
            // Skips the request when this location key is already being loaded, which avoids
            // duplicate downloads. isLoading becomes true only when a request is started here.
            if (!WidgetHelper.loadingLocations.contains(locationKey)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    requestWeatherUpdate(context, address, null);
                    isLoading = true;
                }
            }

            // With no weather, the date and clock come from the device clock in the device zone.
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

        views.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget, buildActionIntent(context, widgetId, "com.realtimeforecast.weatherWIDGET_REFRESH"));
        views.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));

        // The static refresh icon and its animation are swapped, so exactly one of the two is
        // visible.
        if (WidgetHelper.isRefreshing(widgetId)) {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        }
        else {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.GONE);
        }

        // A request started in this pass shows the animation even if the widget is not flagged as
        // refreshing.
        if (isLoading) {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        }

        Intent configScreen = new Intent(context, ConfigScreen.class);
        // Intents that differ only in extras count as equal. Because every PendingIntent here uses
        // request code 0, a per-widget action keeps each widget's intent, and its location extra,
        // from being shared with other widgets under FLAG_UPDATE_CURRENT.
        configScreen.setAction(String.valueOf(widgetId));
        configScreen.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // NEW_TASK combined with CLEAR_TASK clears any existing task before the config screen
        // opens.
        configScreen.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rtimerl_widget,
                PendingIntent.getActivity(context, 0, configScreen, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)));
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Always uses the plain layout and shows the "location not found" label in place of an
     * address.
     */
    public RemoteViews buildEmptyViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_5x2);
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

        Intent configScreen = new Intent(context, ConfigScreen.class);
        configScreen.setAction(String.valueOf(widgetId));
        // Unlike populateViews, this passes the widget id as an extra and no location name, and
        // its flags leave out CLEAR_TASK.
        configScreen.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        configScreen.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        views.setOnClickPendingIntent(R.id.rtimerl_widget,
                PendingIntent.getActivity(context, 0, configScreen, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)));

        // updateWidget pushes this result directly; no background load runs for a widget without
        // an address.
        return views;
    }
}
