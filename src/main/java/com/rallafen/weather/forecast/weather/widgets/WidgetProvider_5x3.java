/*
 * Drives a five-by-three home-screen weather widget: it picks a device-specific layout, loads
 * weather for the widget's address and fills a RemoteViews tree that it hands to AppWidgetManager.
 * updateWidget resolves the address and, if none exists, pushes a placeholder layout that opens
 * the config screen. Otherwise it starts a WeatherLoadTask whose result goes to the inherited
 * onWeatherLoaded. populateViews renders either the loaded WeatherEntity or "--" placeholders,
 * then wires the click intents. The settings it reads (timeFormat, temperatureUnit, locationCount)
 * and locationResolver are inherited fields, and the single loadTask field is kept on the provider
 * instance.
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
import com.rallafen.weather.forecast.weather.models.weather.DataDay;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.widgets.base.BaseWidgetProvider;
import com.realtimeforecast.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Three-row variant of BaseWidgetProvider; getRowCount and getProviderClass report the size and
 * class to the base logic.
 */
public class WidgetProvider_5x3 extends BaseWidgetProvider {
    /**
     * At most one pending load per provider instance; a later updateWidget call cancels whatever
     * task is still held here, whichever widget id it was started for.
     */
    private WeatherLoadTask loadTask = null;

    /**
     * Checks run in a fixed order, so a device matching more than one check gets the first match:
     * Note 8 layout, then S8, then the "hl" variant, then the default.
     */
    public int getLayoutId(Context context) {
        if (isNote8(context)) return R.layout.view_widget_5x3_note8;
        if (isS8(context)) return R.layout.view_widget_5x3_s8;
        if (useHlLayout(context)) return R.layout.view_widget_5x3_hl;
        return R.layout.view_widget_5x3;
    }

    @Override
    public Class getProviderClass() {
        return WidgetProvider_5x3.class;
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created lazily because the resolver is an inherited field that may still be null; the
        // background task reads the same instance later.
        if (locationResolver == null) locationResolver = new LocationResolver();
        int locationIndex = WidgetHelper.getLocationIndex(context, appWidgetId);

        Address address = locationResolver.getAddress(context, locationIndex, appWidgetId);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // With no address there is no key to load weather for, so the plain empty layout is pushed
        // at once and no task starts.
        if (null == address) {
            RemoteViews emptyViews = buildEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, emptyViews);
        } else {
            // The key is built from the address's latitude and longitude, so two addresses at the
            // same coordinates share cached weather and share a loadingLocations entry.
            String locKey = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            // AsyncTask.cancel(true) means onPostExecute will not run for the old task, so a stale
            // result cannot overwrite a newer one.
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            // The task captures the freshly inflated RemoteViews and the address; loading happens
            // off the main thread, and rendering runs in onPostExecute.
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, locKey);
            loadTask.execute("");
        }

    }

    @Override
    protected void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
            RemoteViews remoteViews, Address address, String locKey, WeatherEntity weatherEntity) {
        prepareViews(remoteViews);

        boolean isUpdating = false;
        // The device clock is written first so the widget shows a time even when no weather is
        // loaded; the 12h branch then overwrites both fields, with "a" giving the AM/PM marker.
        remoteViews.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        remoteViews.setTextViewText(R.id.rtimetv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.rtimetv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }

        // Applies the device zone to the views; when weather exists, applyTimeZone below replaces
        // it with the location's zone.
        applyDefaultTimeZone(remoteViews);

        remoteViews.setTextViewText(R.id.rtimetv_widget_date, formatDate(context, TimeZone.getDefault().getID()));
        remoteViews.setTextViewText(R.id.rtimetv_widget_address_name, address.getFormatted_address());
        // The empty icon string selects the default background until weather data gives a real
        // icon.
        remoteViews.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(""));

        if (null != weatherEntity) {
            // Index 0 is taken as today; an empty daily list throws here and nothing in this
            // method catches it.
            DataDay today = weatherEntity.getDaily().getData().get(0);
            int offset = 0;
            try {
                // The API offset is in hours, so "5.5" becomes 5.5 × 3,600,000 = 19,800,000 ms.
                // The zone-based value below replaces it, so the parsed value survives only if a
                // later step throws; if parsing itself fails, offset stays 0.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60f * 60f * 1000f);
                // For the device's own location the system zone wins, including DST. A zone at +1h
                // in summer gives 3,600,000 + 3,600,000 = 7,200,000 ms.
                if (address.isCurrentAddress) {
                    int systemOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        systemOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offset != systemOffset) {
                        offset = systemOffset;
                    }
                } else {
                    // For other locations the offset comes from the entity's zone ID.
                    // TimeZone.getTimeZone falls back to GMT for an unknown ID but throws on null,
                    // which the catch below absorbs.
                    TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int tzOffset = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        tzOffset += tz.getDSTSavings();
                    }
                    if (offset != tzOffset) {
                        offset = tzOffset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // Replaces the device-zone date written earlier with the date in the location's own
            // zone.
            remoteViews.setTextViewText(R.id.rtimetv_widget_date, formatDate(context, weatherEntity.getTimezone()));
            remoteViews.setTextViewText(R.id.rtimetv_humidity,
                    String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100d)) + "%");
            remoteViews.setTextViewText(R.id.rtimetv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            remoteViews.setTextViewText(R.id.rtimetv_widget_address_name, address.getFormatted_address());
            remoteViews.setTextViewText(R.id.rtimetv_widget_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            remoteViews.setImageViewResource(R.id.rtimeiv_widget_summary,
                    WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            remoteViews.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(weatherEntity.getCurrently().getIcon()));

            // Sunrise and sunset are Unix seconds, multiplied by 1000 into milliseconds before the
            // offset is applied. The clock fields are recomputed here so they show the location's
            // local time rather than the device time written above.
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.rtimetv_sunrise, TimeFormatter.formatTime(today.getSunriseTime() * 1000L, offset, "hh:mm a"));
                remoteViews.setTextViewText(R.id.rtimetv_sunset, TimeFormatter.formatTime(today.getSunsetTime() * 1000L, offset, "hh:mm a"));
                remoteViews.setTextViewText(R.id.rtimetv_widget_hour, TimeFormatter.formatTime(offset, "hh:mm"));
                remoteViews.setTextViewText(R.id.rtimetv_widget_hour_type, TimeFormatter.formatTime(offset, "a"));
            } else {
                remoteViews.setTextViewText(R.id.rtimetv_sunrise, TimeFormatter.formatTime(today.getSunriseTime() * 1000L, offset, "HH:mm"));
                remoteViews.setTextViewText(R.id.rtimetv_sunset, TimeFormatter.formatTime(today.getSunsetTime() * 1000L, offset, "HH:mm"));
                remoteViews.setTextViewText(R.id.rtimetv_widget_hour, TimeFormatter.formatTime(offset, "HH:mm"));
                remoteViews.setTextViewText(R.id.rtimetv_widget_hour_type, "");
            }
            applyTimeZone(remoteViews, weatherEntity.getTimezone());

            // Readings are treated as Fahrenheit. For "C" the value is rounded, converted, then
            // rounded again, so conversion starts from a whole Fahrenheit degree.
            if (temperatureUnit.equals("C")) {
                long temp = Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())));
                remoteViews.setTextViewText(R.id.rtimetv_widget_temperature, String.valueOf(temp));
                remoteViews.setTextViewText(R.id.rtimetv_widget_temp_unit, "C");
                long maxTemp = Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                remoteViews.setTextViewText(R.id.rtimetv_temp_max, String.valueOf(maxTemp));
                long minTemp = Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                remoteViews.setTextViewText(R.id.rtimetv_temp_min, String.valueOf(minTemp));
            } else {
                // The Fahrenheit path only rounds; the nested Math.round on max and min gives the
                // same result as a single one.
                remoteViews.setTextViewText(R.id.rtimetv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                remoteViews.setTextViewText(R.id.rtimetv_widget_temp_unit, "F");
                remoteViews.setTextViewText(R.id.rtimetv_temp_max,
                        String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.rtimetv_temp_min,
                        String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // Clears any bitmap left on the background image so the resource set on the default
            // background shows.
            remoteViews.setImageViewBitmap(R.id.rtimeiv_background_widget, null);
            StringBuilder builder = new StringBuilder();

            // The text takes the form "(type) NN%": a known precip type and a probability of 0.5
            // give "(<type text>) 50%". With no type it is " 50%".
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                builder.append("(").append(WeatherUtils.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).append(")");
            }
            // A null probability is read as "0", and an unparseable one also gives " 0", so the
            // field always ends with a number and "%".
            try {
                builder.append(" ").append((int) (100 * Float.parseFloat(
                        weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability())));
            } catch (NumberFormatException e) {
                builder.append(" 0");
            }
            builder.append("%");

            remoteViews.setTextViewText(R.id.rtimetv_rain_probability, builder.toString());
            remoteViews.setTextViewText(R.id.rtimetv_wind, WeatherUtils.formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            //auto refresh
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L
                    && UtilsLib.isNetworkConnect(context)) {
                // After 1,800,000 ms (30 minutes) since the last update, a network refresh is
                // requested. The cached data is still rendered now, so the widget never goes blank
                // while waiting.
                requestWeatherUpdate(context, address, null);
            }
            // Hooks up the hourly and daily collection views and records that this widget id was
            // refreshed; runs only when weather exists.
            bindListViews(context, remoteViews, appWidgetId);
            WeatherUtils.markWidgetUpdated(context, appWidgetId);
        } else {
            // loadingLocations prevents a second fetch for a location already being loaded. isUpdating
            // later forces the spinner on.
            if (!WidgetHelper.loadingLocations.contains(locKey) && UtilsLib.isNetworkConnect(context)) {
                isUpdating = true;
                requestWeatherUpdate(context, address, null);
            }

            // Overwrites the address set earlier, so an unloaded widget shows no place name
            // either.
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

            // The empty summary picks the default icon and background, matching the initial state
            // set at the top.
            int id = WeatherUtils.getWeatherIcon("");
            remoteViews.setImageViewResource(R.id.rtimeiv_widget_summary, id);
            remoteViews.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(""));
            remoteViews.setTextViewText(R.id.rtimetv_widget_temperature, "--");
            // The unit is blanked so the "--" temperature carries no C or F.
            remoteViews.setTextViewText(R.id.rtimetv_widget_temp_unit, "");
        }

        // Each action is built per widget id by the base helper, so a tap on one widget's arrows
        // or refresh button is routed for that id.
        PendingIntent nextClick = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_NEXT");
        PendingIntent previousClick = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_PREVIOUS");
        PendingIntent refreshClick = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_REFRESH");
        PendingIntent hourlyClick = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weather.WIDGET_HOURLY_NEXT");
        PendingIntent dailyClick = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weather.WIDGET_DAILY_NEXT");

        remoteViews.setOnClickPendingIntent(R.id.rtimeiv_next_widget, nextClick);
        remoteViews.setOnClickPendingIntent(R.id.rtimeiv_previous_widget, previousClick);
        remoteViews.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget, refreshClick);
        // List views take a template intent; the per-row fill-in presumably comes from the list
        // adapter, not from here.
        remoteViews.setPendingIntentTemplate(R.id.rtimewidget_hourly_list, hourlyClick);
        remoteViews.setPendingIntentTemplate(R.id.rtimewidget_daily_list, dailyClick);
        // The spinner gets its own click target, with the fixed id 11 and action "fake", separate
        // from the refresh action.
        remoteViews.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));

        // With zero or one saved location there is nothing to cycle through, so both arrows are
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
        // Must follow the isRefreshing check: a fetch started in this pass forces the spinner even
        // when the helper has not yet flagged the widget as refreshing.
        if (isUpdating) {
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        }
        Intent configIntent = new Intent(context, ConfigScreen.class);
        // PendingIntent matching ignores extras, and every widget uses request code 0. The action
        // string of the widget id keeps each widget's config intent distinct, so
        // FLAG_UPDATE_CURRENT does not replace another widget's extras.
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // CLEAR_TASK with NEW_TASK restarts the config screen in a fresh task on each tap.
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.rtimerl_widget, configPendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Used when the widget has no address: it shows only the device date and time over a fixed
     * background, and any tap opens the config screen.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        // The date is the abbreviated weekday followed by the locale pattern from TimeFormatter,
        // all in the device zone.
        remoteViews.setTextViewText(R.id.rtimetv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + TimeFormatter.getDatePattern(context, System.currentTimeMillis())));
        remoteViews.setImageViewResource(R.id.rtimeiv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.rtimetv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.rtimetv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent configIntent = new Intent(context, ConfigScreen.class);
        configIntent.setAction(String.valueOf(appWidgetId));
        // Unlike the populated layout, this intent passes the widget id as the standard
        // AppWidgetManager extra instead of an address name.
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // No CLEAR_TASK here, so an existing config task is reused with its top cleared.
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.rtimell_widget_empty, configPendingIntent);
        return remoteViews;
    }

    /**
     * Inner class, so it reaches the provider's locationResolver and onWeatherLoaded; all widget
     * state it needs is copied in at construction.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews remoteViews;
        private Address address;
        private String locKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                RemoteViews remoteViews, Address address, String locKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.locKey = locKey;
        }

        /**
         * The String parameters are ignored; execute("") is only there to start the task.
         */
        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs on a worker thread; a null result reaches onWeatherLoaded unchanged.
            return locationResolver.loadWeather(context, locKey);
        }

        /**
         * Runs on the main thread and only for tasks that were not cancelled, handing the result
         * and captured views to the base class.
         */
        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            onWeatherLoaded(context, appWidgetManager, appWidgetId, remoteViews, address, locKey, weatherEntity);
        }
    }
}
