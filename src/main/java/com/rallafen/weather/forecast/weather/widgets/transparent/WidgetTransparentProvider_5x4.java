/*
 * Drives a transparent 5x4 weather home-screen widget. updateWidget resolves the widget's saved
 * location; with no address it pushes a "location not found" view set, otherwise it starts a
 * background WeatherLoadTask that loads weather by a coordinate key and passes the result to the
 * inherited onWeatherLoaded. populateViews fills text, icons, clock, list templates and tap
 * actions from a WeatherEntity, shows dashes when there is none, and may ask for a fresh fetch.
 * State is shared through the single loadTask field and the inherited locationResolver,
 * temperatureUnit and timeFormat fields.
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

/**
 * Transparent 5x4 app widget provider.
 */
public class WidgetTransparentProvider_5x4 extends BaseWidgetProvider {
    /**
     * One task slot per provider instance, not per widget id, so any updateWidget call that
     * reaches the load branch cancels whatever load is pending, even one started for a different
     * widget.
     */
    private WeatherLoadTask loadTask = null;

    /**
     * Device checks run in priority order (Note8, then S8, then the hl variant, else the plain
     * layout), so a device matching several checks gets the first match.
     */
    public int getLayoutResId(Context context) {
        if (isNote8(context)) {
            return R.layout.view_widget_transparent_5x4_note8;
        }
        if (isS8(context)) {
            return R.layout.view_widget_transparent_5x4_s8;
        }
        if (useHlLayout(context)) {
            return R.layout.view_widget_transparent_5x4_hl;
        }
        return R.layout.view_widget_transparent_5x4;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_5x4.class;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The inherited resolver is created lazily here, and WeatherLoadTask.doInBackground relies
        // on it being non-null by the time a task runs.
        if (locationResolver == null)
            locationResolver = new LocationResolver();
        int locationIndex = WidgetHelper.getLocationIndex(context, appWidgetId);
        Address address = locationResolver.getAddress(context, locationIndex, appWidgetId);

        // The layout is chosen before the branch but only used on the address path; the fallback
        // builds its own views.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutResId(context));
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildFallbackViews(context, appWidgetId));
        } else {
            // The key derived from latitude and longitude is what the task loads weather by, and
            // populateViews later checks it against WidgetHelper.loadingLocations.
            String locationKey = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // cancel(true) may interrupt a running load, and AsyncTask does not call onPostExecute
            // for a cancelled task, so an older result cannot overwrite the newer one.
            if (loadTask != null)
                loadTask.cancel(true);

            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey);
            // The string argument is ignored by doInBackground.
            loadTask.execute("");
        }
    }

    /**
     * Splits on whether weather data exists; both branches then share the same tail that wires
     * refresh and list intents, sets refresh-icon visibility, attaches the config tap and pushes
     * the views.
     */
    @Override
    protected void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String locationKey, WeatherEntity weatherEntity) {

        prepareViews(remoteViews);

        remoteViews.setTextViewText(R.id.rtimetv_address_name, address.getFormatted_address());
        remoteViews.setTextViewText(R.id.rtimetv_widget_day, formatDate(context, TimeZone.getDefault().getID()));

        int timeOffset = 0;
        boolean shouldRefreshWeather = false;
        if (weatherEntity != null) {
            try {
                // The offset string is read as hours and turned into milliseconds, e.g. "5.5"
                // gives 5.5 * 3,600,000 = 19,800,000. Both branches below replace it with the
                // zone's current offset whenever they differ, so the parsed value only survives
                // when it already matches; if parsing throws, timeOffset stays 0.
                timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                // The device location uses the default zone plus DST when in effect, e.g. a raw
                // offset of 3,600,000 with DST savings of 3,600,000 gives 7,200,000.
                if (address.isCurrentAddress) {
                    int offset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (timeOffset != offset)
                        timeOffset = offset;
                } else {
                    // Other locations use the entity's zone ID; TimeZone.getTimeZone returns GMT
                    // for an unknown ID, which yields offset 0.
                    TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int offset = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += tz.getDSTSavings();
                    }
                    if (timeOffset != offset)
                        timeOffset = offset;
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // Replaces the device-zone date set above with the date in the location's own zone.
            remoteViews.setTextViewText(R.id.rtimetv_widget_day, formatDate(context, weatherEntity.getTimezone()));

            remoteViews.setTextViewText(R.id.rtimetv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // Humidity is a fraction, so 0.63 becomes Math.round(63.0) and shows "63%".
            remoteViews.setTextViewText(R.id.rtimetv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            remoteViews.setTextViewText(R.id.rtimetv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            remoteViews.setImageViewResource(R.id.rtimeiv_summary, WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // This line and the max/min lines read the first daily entry outside any try block, so
            // they expect the daily list to hold at least one entry.
            remoteViews.setImageViewResource(R.id.rtimeiv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

            // Temperatures are rounded to whole degrees before fahrenheitToCelsius and rounded
            // again after it. In the other branch the outer round receives the already rounded
            // long widened to float, so it leaves ordinary temperatures unchanged.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.rtimetv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.rtimetv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.rtimetv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                remoteViews.setTextViewText(R.id.rtimetv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                remoteViews.setTextViewText(R.id.rtimetv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.rtimetv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // 12h mode splits the clock and the AM/PM marker into two views; 24h mode clears the
            // marker view.
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.rtimetv_time, TimeFormatter.formatTime(timeOffset, "hh:mm"));
                remoteViews.setTextViewText(R.id.rtimetv_time_type, TimeFormatter.formatTime(timeOffset, "a"));
            } else {
                remoteViews.setTextViewText(R.id.rtimetv_time, TimeFormatter.formatTime(timeOffset, "HH:mm"));
                remoteViews.setTextViewText(R.id.rtimetv_time_type, "");
            }

            applyTimeZone(remoteViews, weatherEntity.getTimezone());

            // Produces text such as "(label) 40%": the precipitation label in parentheses only
            // when the type is not empty, then a space and the probability. A null probability
            // counts as "0", and 0.4 becomes (int) 40.0 = 40. An unparsable value appends " 0"
            // after the space already added, giving two spaces before the 0.
            StringBuilder rainAndProbabilityBuilder = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                rainAndProbabilityBuilder.append("(");
                rainAndProbabilityBuilder.append(WeatherUtils.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType()));
                rainAndProbabilityBuilder.append(")");
            }
            try {
                rainAndProbabilityBuilder.append(" ");
                rainAndProbabilityBuilder.append(((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100)));
            } catch (NumberFormatException ex) {
                rainAndProbabilityBuilder.append(" 0");
            }
            rainAndProbabilityBuilder.append("%");
            remoteViews.setTextViewText(R.id.rtimetv_rain_probability, rainAndProbabilityBuilder.toString());
            remoteViews.setTextViewText(R.id.rtimetv_wind, WeatherUtils.formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // Cached data at least 30 minutes old (1,800,000 ms) triggers a fetch while online,
            // but the stale values stay on screen for this pass.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= AlarmManager.INTERVAL_HALF_HOUR && UtilsLib.isNetworkConnect(context)) {
                requestWeatherUpdate(context, address, null);
            }
            // List binding and the updated mark happen only when data exists.
            bindListViews(context, remoteViews, appWidgetId);
            WeatherUtils.markWidgetUpdated(context, appWidgetId);
        } else {
            // Without data a fetch is started only when none is already in progress for this key
            // and the network is up; the flag then forces the spinner on below.
            if (!WidgetHelper.loadingLocations.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                requestWeatherUpdate(context, address, null);
                shouldRefreshWeather = true;
            }
            // Placeholders use the device clock and zone because no location zone is known.
            remoteViews.setTextViewText(R.id.rtimetv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            remoteViews.setTextViewText(R.id.rtimetv_summary, "--");
            remoteViews.setTextViewText(R.id.rtimetv_temp, "--");
            remoteViews.setTextViewText(R.id.rtimetv_temp_max, "--");
            remoteViews.setTextViewText(R.id.rtimetv_temp_min, "--");
            remoteViews.setTextViewText(R.id.rtimetv_wind, "--");
            remoteViews.setTextViewText(R.id.rtimetv_rain_probability, "--");
            remoteViews.setTextViewText(R.id.rtimetv_humidity, "--");
            remoteViews.setTextViewText(R.id.rtimetv_uv_index, "--");
            remoteViews.setImageViewResource(R.id.rtimeiv_summary, R.drawable.ic_cloudy_max);

            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.rtimetv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.rtimetv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                remoteViews.setTextViewText(R.id.rtimetv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                remoteViews.setTextViewText(R.id.rtimetv_time_type, "");
            }
            applyDefaultTimeZone(remoteViews);
        }

        // Each intent is built for this widget id. The hourly and daily ones become list
        // templates, which list items complete with their own fill-in intents.
        PendingIntent refreshAction = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_REFRESH");
        PendingIntent hourlyAction = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weather.WIDGET_HOURLY_NEXT");
        PendingIntent dailyAction = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weather.WIDGET_DAILY_NEXT");

        remoteViews.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget, refreshAction);
        remoteViews.setPendingIntentTemplate(R.id.rtimewidget_hourly_list, hourlyAction);
        remoteViews.setPendingIntentTemplate(R.id.rtimewidget_daily_list, dailyAction);
        // The animation view gets an intent built with id 11 and action "fake", which does not
        // depend on the widget id.
        remoteViews.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));

        // The static refresh icon and its animated version are shown one at a time, chosen by
        // WidgetHelper.isRefreshing.
        if (WidgetHelper.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.GONE);
        }

        // A fetch started in this call overrides the choice above so the spinner shows at once.
        if (shouldRefreshWeather) {
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        }
        // The widget id as action keeps each widget's PendingIntent distinct, because intent
        // matching ignores extras; with request code 0 and FLAG_UPDATE_CURRENT, widgets would
        // otherwise share one intent and overwrite each other's extras.
        Intent configIntent = new Intent(context, ConfigScreen.class);
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // NEW_TASK with CLEAR_TASK clears any existing task before ConfigScreen starts.
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent mainIntent = PendingIntent.getActivity(context, 0, configIntent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.rtimerl_widget, mainIntent);
        // Pushes the full view set, replacing what the widget showed before.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Used when no address resolves. It shows the not-found label, dashes and the device clock and
     * wires only the tap that opens ConfigScreen, which here carries the widget id as an extra
     * instead of the address and omits CLEAR_TASK; no list templates or refresh intents are set.
     */
    public RemoteViews buildFallbackViews(Context context, int appWidgetId) {
        // The fallback always uses the plain 5x4 transparent layout, whatever the device.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_5x4);
        remoteViews.setTextViewText(R.id.rtimetv_address_name, context.getString(R.string.rtimelbl_location_not_found));
        remoteViews.setTextViewText(R.id.rtimetv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        remoteViews.setTextViewText(R.id.rtimetv_summary, "--");
        remoteViews.setTextViewText(R.id.rtimetv_temp, "--");
        remoteViews.setTextViewText(R.id.rtimetv_temp_max, "--");
        remoteViews.setTextViewText(R.id.rtimetv_temp_min, "--");
        remoteViews.setTextViewText(R.id.rtimetv_wind, "--");
        remoteViews.setTextViewText(R.id.rtimetv_rain_probability, "--");
        remoteViews.setTextViewText(R.id.rtimetv_humidity, "--");
        remoteViews.setTextViewText(R.id.rtimetv_uv_index, "--");
        remoteViews.setImageViewResource(R.id.rtimeiv_summary, R.drawable.ic_cloudy_max);

        // Same clock split as the no-data branch of populateViews, driven by the inherited
        // timeFormat.
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.rtimetv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.rtimetv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            remoteViews.setTextViewText(R.id.rtimetv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.rtimetv_time_type, "");
        }
        applyDefaultTimeZone(remoteViews);
        Intent configIntent = new Intent(context, ConfigScreen.class);
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra("appWidgetId", appWidgetId);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent mainIntent = PendingIntent.getActivity(context, 0, configIntent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.rtimerl_widget, mainIntent);
        return remoteViews;
    }

    /**
     * Captures every input when it is created so the loaded result is applied to the widget and
     * views that requested it, even if the fields change later.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String coords;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String coords) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.coords = coords;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs off the main thread; it reads the outer locationResolver field, which
            // updateWidget sets before starting any task.
            return locationResolver.loadWeather(context, coords);
        }

        @Override
        protected void onPostExecute(WeatherEntity entity) {
            // Runs on the main thread and is skipped when the task was cancelled.
            onWeatherLoaded(context, manager, widgetId, views, address, coords, entity);
        }
    }
}
