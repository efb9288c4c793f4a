/*
 * Builds the 5x3 transparent home-screen weather widget. updateWidget resolves the location saved
 * for a widget id and shows a "location not found" placeholder when there is none. Otherwise it
 * starts a WeatherLoadTask, which loads weather for a coordinate key off the main thread and hands
 * the result to the inherited onWeatherLoaded. populateViews fills the RemoteViews with current
 * readings or with "--" placeholders, wires the refresh, list-item and configuration click
 * intents, and pushes the views with a single updateAppWidget call. The one loadTask field is
 * shared between calls, so each new load cancels the one before it.
 */
package com.rallafen.weather.forecast.weather.widgets.transparent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.format.DateUtils;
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
import java.util.Date;
import java.util.TimeZone;

public class WidgetTransparentProvider_5x3 extends BaseWidgetProvider {

    /**
     * One field per provider instance, shared by every appWidgetId it updates, so an update for
     * one widget also cancels a pending load started for another. A task cancelled by
     * AsyncTask.cancel does not get onPostExecute, so its result is never applied.
     */
    private WeatherLoadTask loadTask = null;

    /**
     * The device checks run in a fixed order and the first match wins: Note8, then S8, then the hl
     * variant, else the plain 5x3 layout.
     */
    public int getLayoutId(Context context) {
        if (isNote8(context)) {
            return R.layout.view_widget_transparent_5x3_note8;
        } else if (isS8(context)) {
            return R.layout.view_widget_transparent_5x3_s8;
        } else if (useHlLayout(context)) {
            return R.layout.view_widget_transparent_5x3_hl;
        } else {
            return R.layout.view_widget_transparent_5x3;
        }
    }

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_5x3.class;
    }

    @Override
    public int getRowCount() {
        // Row count for this widget size, matching the 3 in 5x3.
        return 3;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created lazily on first update and then reused; WeatherLoadTask.doInBackground reads the
        // same instance from the background thread.
        if (locationResolver == null) {
            locationResolver = new LocationResolver();
        }
        // The location index is stored per widget id, so two widgets of this size can show
        // different places.
        int locationIndex = WidgetHelper.getLocationIndex(context, appWidgetId);
        Address address = locationResolver.getAddress(context, locationIndex, appWidgetId);

        int layout_id = getLayoutId(context);
        // The device-specific views are built before the null check, but the no-address branch
        // discards them and uses createPlaceholderViews instead.
        RemoteViews views = new RemoteViews(context.getPackageName(), layout_id);
        if (address == null) {
            RemoteViews placeholderViews = createPlaceholderViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, placeholderViews);
        } else {
            // The coordinates become Double before WeatherUtils builds the key. loadWeather reads
            // by this key, and populateViews checks it against WidgetHelper.loadingLocations.
            String locationKey = WeatherUtils.getLocationKey(Double.valueOf(address.getGeometry().getLocation().getLat()),
                    Double.valueOf(address.getGeometry().getLocation().getLng()));
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, locationKey);
            // The "" argument only satisfies execute's varargs; doInBackground ignores its
            // parameters.
            loadTask.execute("");
        }
    }

    /**
     * AsyncTask callbacks receive only the result, so the task keeps every input needed to finish
     * the widget update once loading ends.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String locationKey) {
            super();
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... location) {
            // Runs off the main thread; the result may be null, which populateViews treats as no data.
            return locationResolver.loadWeather(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherNow) {
            // Runs on the main thread after doInBackground, passing a null result through
            // unchanged.
            onWeatherLoaded(context, appWidgetManager, appWidgetId, views, address, locationKey, weatherNow);
        }

    }

    @Override
    protected void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String locationKey, WeatherEntity weatherNow) {
        // Set only in the no-data branch, when a weather request is actually sent. It forces the
        // refresh animation on below.
        boolean needRenew = false;
        prepareViews(views);
        views.setTextViewText(R.id.rtimetv_address_name, address.getFormatted_address());

        // Written first with the device zone so a date is shown even when weatherNow is null. With
        // data, it is overwritten using the location's own zone.
        views.setTextViewText(R.id.rtimetv_widget_day, formatDate(context, TimeZone.getDefault().getID()));
        int offset = 0;
        if (weatherNow != null) {
            try {
                // The feed gives the offset in hours as text, converted here to milliseconds. For
                // example, "-5" gives -18000000 and "5.5" gives 19800000. If parsing throws,
                // offset stays 0.
                offset = (int) (Float.parseFloat(weatherNow.getOffset()) * 60.0f * 60.0f * 1000.0f);
                // The parsed value is then replaced by the zone's live offset including DST: the
                // device zone for the current address, else the feed's timezone id. Because the if
                // assigns whenever the values differ, offset ends up equal to oset. For example, a
                // zone with a 3600000 raw offset during DST with 3600000 savings gives 7200000.
                if (address.isCurrentAddress) {
                    int oset = TimeZone.getDefault().getRawOffset();
                    Date date = Calendar.getInstance().getTime();
                    if (TimeZone.getDefault().inDaylightTime(date)) {
                        oset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offset != oset) offset = oset;
                } else {
                    TimeZone tz = TimeZone.getTimeZone(weatherNow.getTimezone());
                    int oset = tz.getRawOffset();
                    Date date = Calendar.getInstance().getTime();
                    if (tz.inDaylightTime(date)) {
                        oset += tz.getDSTSavings();
                    }
                    if (offset != oset) offset = oset;
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            views.setTextViewText(R.id.rtimetv_widget_day, formatDate(context, weatherNow.getTimezone()));
            views.setTextViewText(R.id.rtimetv_summary, WeatherUtils.translateSummary(weatherNow.getCurrently().getSummary(), context));
            // Humidity arrives as a fraction, so 0.63 becomes "63%".
            views.setTextViewText(R.id.rtimetv_humidity, String.valueOf(Math.round(weatherNow.getCurrently().getHumidity() * 100.0) + "%"));
            views.setTextViewText(R.id.rtimetv_uv_index, WeatherUtils.formatUvIndex(context, weatherNow.getCurrently().getUvIndex()));
            views.setImageViewResource(R.id.rtimeiv_summary, WeatherUtils.getWeatherIcon(weatherNow.getCurrently().getSummary(), weatherNow.getCurrently().getIcon()));

            // Assumes the daily list has at least one entry and a numeric moon phase; this parse
            // is outside the try, so a bad value ends populateViews before updateAppWidget.
            double phases_number = Double.parseDouble(weatherNow.getDaily().getData().get(0).getMoonPhase());
            // getMoonPhaseIcon maps the phase number for the first daily entry to an icon
            // resource.
            views.setImageViewResource(R.id.rtimeiv_moon_phases, WeatherUtils.getMoonPhaseIcon(phases_number));

            // Temperatures are treated as Fahrenheit and rounded both before and after conversion.
            // For example, 71.6 becomes 72 before fahrenheitToCelsius. In the non-"C" branch the
            // outer Math.round has no further effect.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.rtimetv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherNow.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.rtimetv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherNow.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.rtimetv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherNow.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.rtimetv_temp, String.valueOf(Math.round(Math.round(weatherNow.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.rtimetv_temp_max, String.valueOf(Math.round(Math.round(weatherNow.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.rtimetv_temp_min, String.valueOf(Math.round(Math.round(weatherNow.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // The clock is computed from the location offset, not the device clock, so a remote
            // city shows its own local time. "a" yields the AM/PM marker.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.rtimetv_time, TimeFormatter.formatTime(offset, "hh:mm"));
                views.setTextViewText(R.id.rtimetv_time_type, TimeFormatter.formatTime(offset, "a"));
            } else {
                views.setTextViewText(R.id.rtimetv_time, TimeFormatter.formatTime(offset, "HH:mm"));
                views.setTextViewText(R.id.rtimetv_time_type, "");
            }

            applyTimeZone(views, weatherNow.getTimezone());
            // The finished text looks like "(Rain) 40%", or " 40%" when there is no precipitation
            // type.
            StringBuilder typeRain = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherNow.getCurrently().getPrecipType())) {
                typeRain.append("(");
                typeRain.append(WeatherUtils.getPrecipTypeText(context, weatherNow.getCurrently().getPrecipType()));
                typeRain.append(")");
            }

            float precipPercent = 0;
            try {
                typeRain.append(" ");
                // A null probability counts as "0". The int cast truncates, so 0.289 becomes 28.9
                // and then "28". On a parse failure, the space already appended plus " 0" gives,
                // for example, "(Rain)  0%".
                precipPercent = Float.parseFloat(weatherNow.getCurrently().getPrecipProbability() == null ? "0" : weatherNow.getCurrently().getPrecipProbability()) * 100.0f;
                typeRain.append((int) (precipPercent));
            } catch (NumberFormatException e) {
                typeRain.append(" 0");
            }

            typeRain.append("%");
            views.setTextViewText(R.id.rtimetv_rain_probability, typeRain.toString());

            views.setTextViewText(R.id.rtimetv_wind, WeatherUtils.formatWindSpeed(context, weatherNow.getCurrently().getWindSpeed()));

            //====================
            //Auto renew weather
            //====================
            if (System.currentTimeMillis() - weatherNow.getUpdatedTime() >= DateUtils.HOUR_IN_MILLIS / 2) {
                // Data older than half an hour (1,800,000 ms) triggers a background refresh, but
                // only with a network connection. The stale values are still shown meanwhile.
                if (UtilsLib.isNetworkConnect(context))
                    requestWeatherUpdate(context, address, null);
            }

            // The daily list adapter is bound only when data exists; the no-data branch leaves the
            // list unbound.
            bindListViews(context, views, appWidgetId);

            WeatherUtils.markWidgetUpdated(context, appWidgetId);

        } else {
            // No request is sent if a load for the same key is already in progress, so repeated
            // updates while loading do not stack requests.
            if (!WidgetHelper.loadingLocations.contains(locationKey)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    requestWeatherUpdate(context, address, null);
                    needRenew = true;
                }
            }

            // Without data, the date and time come from the device clock and zone.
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


        //click items
        PendingIntent pendingIntentRefresh = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weatherWIDGET_REFRESH");
        // Both intents are built per widget id, so refresh taps and list-item taps are routed back
        // to the widget that was tapped.
        PendingIntent pendingTemplate = buildActionIntent(context, appWidgetId, "com.realtimeforecast.weather.WIDGET_DAILY_NEXT");

        views.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget, pendingIntentRefresh);
        views.setPendingIntentTemplate(R.id.rtimewidget_daily_list, pendingTemplate);

        views.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));

        // The static refresh icon and its animated twin are mutually exclusive, so exactly one of
        // them is visible.
        if (WidgetHelper.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.GONE);
        }

        // a refresh was just requested, so show the refresh animation
        if (needRenew) {
            views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        }

        //===========
        //config intent
        //===========

        Intent intent = new Intent(context, ConfigScreen.class);
        // PendingIntents that differ only in extras are treated as equal. With request code 0 for
        // every widget and FLAG_UPDATE_CURRENT, the per-widget action keeps each widget's
        // configuration intent and its location extra separate.
        intent.setAction("" + appWidgetId);
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent intentPending = PendingIntent.getActivity(context, 0, intent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.rtimerl_widget, intentPending);

        // Every view change above is applied in this one call, so nothing appears on screen until
        // it runs.
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    /**
     * Used when no address resolves. It shows the not-found label, dashes for every reading and a
     * device-time clock, and its tap opens the configuration screen for this widget.
     */
    public RemoteViews createPlaceholderViews(Context context, int appWidgetId) {
        // Always uses the plain 5x3 layout, whatever getLayoutId would pick for this screen.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_5x3);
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
        Intent configIntent = new Intent(context, ConfigScreen.class);
        // As in populateViews, the widget id is used as the action so each widget gets its own
        // PendingIntent. Here the id is also passed as the standard AppWidgetManager extra instead
        // of an address name.
        configIntent.setAction("" + appWidgetId);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Unlike the populated widget's intent, this one omits FLAG_ACTIVITY_CLEAR_TASK.
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.rtimerl_widget, configPendingIntent);
        return views;
    }

}
