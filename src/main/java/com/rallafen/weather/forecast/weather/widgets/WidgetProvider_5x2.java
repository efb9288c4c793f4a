/*
 * Draws a two-row weather widget for one saved location per widget id. updateWidget resolves the
 * widget's address and, when there is none, pushes a placeholder. Otherwise it starts a background
 * task that loads weather for a latitude/longitude key and hands the result to onWeatherLoaded on
 * the main thread. populateViews fills in the clock, date, address, current conditions and today's
 * sunrise, sunset and temperature range. It then wires the next, previous, refresh and
 * configuration taps to pending intents before pushing the views to AppWidgetManager. The settings
 * timeFormat, temperatureUnit and locationCount, and the locationResolver, are inherited from
 * BaseWidgetProvider.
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
import com.rallafen.weather.forecast.weather.models.weather.DataDay;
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

public class WidgetProvider_5x2 extends BaseWidgetProvider {

    /**
     * Only one task is held per provider instance. updateWidget cancels the previous one before
     * starting another, whichever widget id that task was serving.
     */
    private WidgetUpdateTask updateTask = null;

    /**
     * Keeps the widget id, the RemoteViews built for the chosen layout, the address and its key,
     * so the main-thread callback can draw into the same views without looking them up again. The
     * String arguments given to execute are ignored.
     */
    private class WidgetUpdateTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews remoteViews;
        private Address address;
        private String locationKey;

        public WidgetUpdateTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // locationResolver is the provider's field, so this task depends on updateWidget having
            // created it first. A null result is passed on unchanged.
            return locationResolver.loadWeather(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread after doInBackground. A cancelled task does not reach here,
            // because AsyncTask calls onCancelled instead.
            onWeatherLoaded(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey, weatherEntity);
        }
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * The checks run in order and the first match wins, so a device that passes both the Note8 and
     * S8 tests gets the Note8 layout. The plain layout is the fallback.
     */
    public int getLayoutId(Context context) {
        if (isNote8(context)) {
            return R.layout.view_widget_5x2_note8;
        } else if (isS8(context)) {
            return R.layout.view_widget_5x2_s8;
        } else if (useHlLayout(context)) {
            return R.layout.view_widget_5x2_hl;
        } else {
            return R.layout.view_widget_5x2;
        }
    }

    @Override
    public Class getProviderClass() {
        return WidgetProvider_5x2.class;
    }

    @Override
    public void updateWidget(final Context context, final AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created lazily because the task's doInBackground reads this field, so it must exist
        // before execute is called below.
        if (locationResolver == null) {
            locationResolver = new LocationResolver();
        }
        int locationIndex = WidgetHelper.getLocationIndex(context, appWidgetId);
        final Address address = locationResolver.getAddress(context, locationIndex, appWidgetId);

        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // With no address there is nothing to load. The placeholder is pushed, no task starts, and
        // the views built just above are dropped.
        if (address == null) {
            RemoteViews views = buildPlaceholderViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }

        // The same latitude/longitude key is used to read cached weather and to check
        // WidgetHelper.loadingLocations.
        final String locationKey = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng());
        // cancel(true) may interrupt a load that is already running, and its result then never
        // reaches onPostExecute, so only the newest task draws.
        if (updateTask != null) {
            updateTask.cancel(true);
        }
        updateTask = new WidgetUpdateTask(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey);
        updateTask.execute("");
    }

    @Override
    protected void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String locationKey, WeatherEntity weatherEntity) {
        prepareViews(remoteViews);

        // The clock starts from device time in 24-hour form. Only the exact value "12h" switches
        // to hh:mm with the AM/PM marker in its own view. Both are overwritten below with the
        // location's offset when weather exists.
        remoteViews.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        remoteViews.setTextViewText(R.id.rtimetv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.rtimetv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        // The date, address and background also get device-time or empty defaults here, which the
        // weather branch replaces.
        applyDefaultTimeZone(remoteViews);
        remoteViews.setTextViewText(R.id.rtimetv_widget_date, formatDate(context, TimeZone.getDefault().getID()));
        remoteViews.setTextViewText(R.id.rtimetv_widget_address_name, address.getFormatted_address());
        remoteViews.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(""));

        boolean isLoading = false;
        if (weatherEntity != null) {
            // The first daily entry is treated as today for sunrise, sunset and the min/max
            // temperatures, so the list must not be empty.
            DataDay today = weatherEntity.getDaily().getData().get(0);
            int timeZoneOffset = 0;
            try {
                // The reported offset is in hours, so "5.5" gives 5.5 * 3600000 = 19800000 ms. If
                // anything in this block throws, the error is logged and the offset keeps its last
                // value, which is 0 when the parse itself failed.
                timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                // The parsed value is then replaced by a zone-derived one: the device zone for the
                // current address, or the entity's named zone otherwise, each including daylight
                // saving when it is active now. Example: a raw offset of -18000000 ms in daylight
                // time with 3600000 ms of savings gives -14400000 ms.
                if (address.isCurrentAddress) {
                    int localTimeZoneOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) { //Lấy gio giờ tiết kiệm
                        localTimeZoneOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (timeZoneOffset != localTimeZoneOffset) {
                        timeZoneOffset = localTimeZoneOffset;
                    }
                } else {
                    // TimeZone.getTimeZone returns GMT for an unknown id, which makes zoneOffset
                    // 0.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int zoneOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) { //Lấy gio giờ tiết kiệm
                        zoneOffset += timeZone.getDSTSavings();
                    }
                    if (timeZoneOffset != zoneOffset) {
                        timeZoneOffset = zoneOffset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            remoteViews.setTextViewText(R.id.rtimetv_widget_date, formatDate(context, weatherEntity.getTimezone()));
            // Humidity is a fraction, so 0.63 becomes 63%.
            remoteViews.setTextViewText(R.id.rtimetv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            remoteViews.setTextViewText(R.id.rtimetv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            remoteViews.setTextViewText(R.id.rtimetv_widget_address_name, address.getFormatted_address());
            remoteViews.setTextViewText(R.id.rtimetv_widget_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            remoteViews.setImageViewResource(R.id.rtimeiv_widget_summary, WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            remoteViews.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(weatherEntity.getCurrently().getIcon()));
            if (timeFormat.equals("12h")) {
                // Sunrise and sunset are in seconds and are scaled to milliseconds before being
                // formatted with the chosen offset.
                remoteViews.setTextViewText(R.id.rtimetv_sunrise, TimeFormatter.formatTime(today.getSunriseTime() * 1000L, timeZoneOffset, "hh:mm a"));
                remoteViews.setTextViewText(R.id.rtimetv_sunset, TimeFormatter.formatTime(today.getSunsetTime() * 1000L, timeZoneOffset, "hh:mm a"));
                remoteViews.setTextViewText(R.id.rtimetv_widget_hour, TimeFormatter.formatTime(timeZoneOffset, "hh:mm"));
                remoteViews.setTextViewText(R.id.rtimetv_widget_hour_type, TimeFormatter.formatTime(timeZoneOffset, "a"));
            } else {
                remoteViews.setTextViewText(R.id.rtimetv_sunrise, TimeFormatter.formatTime(today.getSunriseTime() * 1000L, timeZoneOffset, "HH:mm"));
                remoteViews.setTextViewText(R.id.rtimetv_sunset, TimeFormatter.formatTime(today.getSunsetTime() * 1000L, timeZoneOffset, "HH:mm"));
                remoteViews.setTextViewText(R.id.rtimetv_widget_hour, TimeFormatter.formatTime(timeZoneOffset, "HH:mm"));
                remoteViews.setTextViewText(R.id.rtimetv_widget_hour_type, "");
            }
            applyTimeZone(remoteViews, weatherEntity.getTimezone());

            // Stored temperatures are Fahrenheit. For "C" the Fahrenheit value is rounded first,
            // then converted, then rounded again. Any other unit shows the rounded Fahrenheit
            // value.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.rtimetv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.rtimetv_widget_temp_unit, "C");
                remoteViews.setTextViewText(R.id.rtimetv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.rtimetv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                remoteViews.setTextViewText(R.id.rtimetv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                remoteViews.setTextViewText(R.id.rtimetv_widget_temp_unit, "F");
                remoteViews.setTextViewText(R.id.rtimetv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.rtimetv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            remoteViews.setImageViewBitmap(R.id.rtimeiv_background_widget, null);

            // Builds text such as "(type) 40%", where the bracketed part appears only when a
            // precip type is present. Without a type the text starts with a space, as in " 40%".
            StringBuilder builder = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                builder.append("(").append(WeatherUtils.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).append(")");
            }

            try {
                // A null probability counts as "0", and an unparsable one also prints 0. The int
                // cast truncates, so "0.289" shows as 28.
                builder.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                builder.append(" ").append(0);
            }
            builder.append("%");
            remoteViews.setTextViewText(R.id.rtimetv_rain_probability, builder.toString());
            remoteViews.setTextViewText(R.id.rtimetv_wind, WeatherUtils.formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // Refresh in the background when the data is at least 30 minutes old
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                requestWeatherUpdate(context, address, null);
            }
        } else {
            // A network request is made only once per location key while it stays in
            // loadingLocations. This prevents a fetch on every redraw while data is missing.
            if (!WidgetHelper.loadingLocations.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                requestWeatherUpdate(context, address, null);
                isLoading = true;
            }
            // Without weather every data field shows "--", including the address name that was set
            // above.
            remoteViews.setTextViewText(R.id.rtimetv_widget_address_name, "--");
            remoteViews.setTextViewText(R.id.rtimetv_widget_summary, "--");
            remoteViews.setTextViewText(R.id.rtimetv_humidity, "--");
            remoteViews.setTextViewText(R.id.rtimetv_uv_index, "--");
            remoteViews.setTextViewText(R.id.rtimetv_wind, "--");
            remoteViews.setTextViewText(R.id.rtimetv_rain_probability, "--");
            remoteViews.setTextViewText(R.id.rtimetv_temp_max, "--");
            remoteViews.setTextViewText(R.id.rtimetv_temp_min, "--");
            remoteViews.setTextViewText(R.id.rtimetv_sunrise, "--");
            remoteViews.setTextViewText(R.id.rtimetv_sunset, "--");
            remoteViews.setImageViewResource(R.id.rtimeiv_widget_summary, WeatherUtils.getWeatherIcon(""));
            remoteViews.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(""));
            remoteViews.setTextViewText(R.id.rtimetv_widget_temperature, "--");
            remoteViews.setTextViewText(R.id.rtimetv_widget_temp_unit, "");
        }

        // The next and previous arrows appear only when locationCount is above 1.
        boolean showArrows = locationCount > 1;

        PendingIntent nextLocation = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_NEXT");
        PendingIntent prevLocation = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_PREVIOUS");
        PendingIntent updateLocation = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_REFRESH");

        remoteViews.setOnClickPendingIntent(R.id.rtimeiv_next_widget, nextLocation);
        remoteViews.setOnClickPendingIntent(R.id.rtimeiv_previous_widget, prevLocation);
        remoteViews.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget, updateLocation);
        remoteViews.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));

        if (!showArrows) {
            remoteViews.setViewVisibility(R.id.rtimeiv_next_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.rtimeiv_previous_widget, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.rtimeiv_next_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.rtimeiv_previous_widget, View.VISIBLE);
        }

        // The refresh button and its animation view are always shown one at a time, never both.
        if (WidgetHelper.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.GONE);
        }

        // Applied after the isRefreshing check, so a request started in this call always shows the
        // animation in place of the refresh button, whatever isRefreshing returned.
        if (isLoading) {
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        }

        Intent configIntent = new Intent(context, ConfigScreen.class);
        // Using the widget id as the action makes each widget's intent distinct under
        // Intent.filterEquals. With request code 0 and FLAG_UPDATE_CURRENT, each widget therefore
        // keeps its own PendingIntent instead of sharing one whose extras get replaced.
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // With NEW_TASK, CLEAR_TASK clears the existing task before the config screen starts. The
        // placeholder's intent below leaves CLEAR_TASK out.
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingConfigIntent = PendingIntent.getActivity(context, 0, configIntent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.rtimerl_widget, pendingConfigIntent);
        // This single call publishes every change made above, and nothing reaches the home screen
        // before it.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    public RemoteViews buildPlaceholderViews(Context context, int appWidgetId) {
        // The placeholder always uses the plain 5x2 layout, whatever getLayoutId would pick.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_5x2);

        // Date and hour use device time because no location is known. In 12h mode the AM/PM marker
        // is part of the hour text, and the separate marker view is blanked.
        remoteViews.setTextViewText(R.id.rtimetv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + TimeFormatter.getDatePattern(context, System.currentTimeMillis())));
        remoteViews.setTextViewText(R.id.rtimetv_widget_hour_type, "");
        remoteViews.setTextViewText(R.id.rtimetv_widget_temp_unit, "");
        remoteViews.setTextViewText(R.id.rtimetv_widget_address_name, "--");
        remoteViews.setTextViewText(R.id.rtimetv_widget_temperature, "--");
        remoteViews.setTextViewText(R.id.rtimetv_widget_summary, "--");
        remoteViews.setImageViewResource(R.id.rtimeiv_widget_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        applyDefaultTimeZone(remoteViews);
        Intent configIntent = new Intent(context, ConfigScreen.class);
        configIntent.setAction(String.valueOf(appWidgetId));
        // Unlike the intent in populateViews, this one carries the widget id as EXTRA_APPWIDGET_ID
        // instead of an address name, since there is no address yet.
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingConfigIntent = PendingIntent.getActivity(context, 0, configIntent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        remoteViews.setOnClickPendingIntent(R.id.rtimerl_widget, pendingConfigIntent);
        return remoteViews;
    }
}
