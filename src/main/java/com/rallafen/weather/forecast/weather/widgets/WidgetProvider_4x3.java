/*
 * Draws a 4x3 home-screen weather widget for one saved location and refreshes it when the data is
 * missing or old. updateWidget resolves the widget's address and starts a WeatherUpdateTask, which
 * loads cached weather off the main thread and passes it to onWeatherLoaded in the base class.
 * populateViews then fills in the clock, date, conditions, temperatures, precipitation and
 * humidity, and binds the tap actions before pushing the views. When no weather is available,
 * populateViews asks for a load and shows the refresh animation instead. When there is no address,
 * buildEmptyViews shows a placeholder that opens the configuration screen.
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

import java.util.TimeZone;

/**
 * Each instance keeps at most one weather load in flight through updateTask. Instance-wide
 * settings such as timeFormat, temperatureUnit and locationCount come from the base class.
 */
public class WidgetProvider_4x3 extends BaseWidgetProvider {

  /**
   * Holds the latest load started by updateWidget, so a new update can cancel the one before it.
   */
  private WeatherUpdateTask updateTask = null;

  /**
   * The checks run in order and the first match wins, so a device that passes both isNote8 and
   * isS8 gets the Note8 layout. The generic layout is used only when no special case applies.
   */
  public int getLayoutId(Context context) {
    if (isNote8(context)) {
      return R.layout.view_widget_4x3_note8;
    } else if (isS8(context)) {
      return R.layout.view_widget_4x3_s8;
    } else if (useHlLayout(context)) {
      return R.layout.view_widget_4x3_hl;
    } else {
      return R.layout.view_widget_4x3;
    }
  }

  @Override
  public int getRowCount() {
    // The 4x3 widget reports three rows to the base class.
    return 3;
  }

  @Override
  public Class getProviderClass() {
    return WidgetProvider_4x3.class;
  }

  @Override
  public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    // The resolver is created on first use and then reused by later updates and by the background
    // task.
    if (locationResolver == null) {
      locationResolver = new LocationResolver();
    }
    int locationIndex = WidgetHelper.getLocationIndex(context, appWidgetId);
    Address address = locationResolver.getAddress(context, locationIndex, appWidgetId);
    RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
    // Without a resolved address there is nothing to load, so the placeholder layout is pushed and
    // no task is started.
    if (address == null) {
      appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
      return;
    }
    // The key is built from the address coordinates. It is the same value later checked against
    // WidgetHelper.loadingLocations.
    String location = WeatherUtils.getLocationKey(Double.valueOf(address.getGeometry().getLocation().getLat()),
        Double.valueOf(address.getGeometry().getLocation().getLng()));
    // Cancelling an AsyncTask stops its onPostExecute from running, so a slower earlier load
    // cannot overwrite a newer one. The cancelled task may still finish its background work.
    if (updateTask != null) {
      updateTask.cancel(true);
    }

    updateTask = new WeatherUpdateTask(context, appWidgetManager, appWidgetId, views, address,
        location);
    // The string argument is ignored by doInBackground; all inputs travel through the task's
    // fields.
    updateTask.execute("");
  }

  @Override
  protected void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
      RemoteViews views, Address address, String location, WeatherEntity weatherEntity) {
    // The first block fills the clock and date from the device time zone, so the widget shows
    // something sensible even when weatherEntity is null.
    prepareViews(views);
    views.setTextViewText(R.id.rtimetv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(),
        "HH:mm"));
    views.setTextViewText(R.id.rtimetv_widget_hour_type, "");
    if (timeFormat.equals("12h")) {
      views.setTextViewText(R.id.rtimetv_widget_hour,
          UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
      views.setTextViewText(R.id.rtimetv_widget_hour_type,
          UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
    }
    views.setTextViewText(R.id.rtimetv_widget_hour_type, "");
    applyDefaultTimeZone(views);

    views.setTextViewText(R.id.rtimetv_widget_date,
        formatDate(context, TimeZone.getDefault().getID()));
    views.setTextViewText(R.id.rtimetv_widget_address_name, address.getFormatted_address());
    views.setImageViewResource(R.id.rtimeiv_default_background_widget,
        R.drawable.partly_cloudy_day_widget_bg);
    boolean showLoadingAnim = false;
    if (weatherEntity != null) {

      // Timezone offset is given in hours; convert it to milliseconds
      int offset = 0;
      try {
        offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
      } catch (Exception e) {
          DebugLog.loge(e);
      }
      // With weather present, the date and clock are redrawn in the forecast location's own time
      // zone, replacing the device-time values set above.
      views.setTextViewText(R.id.rtimetv_widget_date, formatDate(context, weatherEntity.getTimezone()));
      views.setTextViewText(R.id.rtimetv_widget_hour, TimeFormatter.formatTime(offset,
          "HH:mm"));
      views.setTextViewText(R.id.rtimetv_widget_hour_type, "");
      if (timeFormat.equals("12h")) {
        views.setTextViewText(R.id.rtimetv_widget_hour, TimeFormatter.formatTime(offset,
            "hh:mm"));
        views.setTextViewText(R.id.rtimetv_widget_hour_type, TimeFormatter.formatTime(offset, "a"));
      }
      applyTimeZone(views, weatherEntity.getTimezone());
      views.setTextViewText(R.id.rtimetv_widget_address_name, address.getFormatted_address());
      views.setTextViewText(R.id.rtimetv_widget_summary,
          WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
      views.setImageViewResource(R.id.rtimeiv_widget_summary,
          WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getSummary(),
              weatherEntity.getCurrently().getIcon()));
      views.setImageViewResource(R.id.rtimeiv_default_background_widget,
          BackgroundResolver.getBackground(weatherEntity.getCurrently().getIcon()));
      // Temperatures are rounded to whole degrees before fahrenheitToCelsius is applied, and the
      // result is rounded again. In both branches the day's high and low come from the first daily
      // entry, so the daily list must not be empty.
      if (temperatureUnit.equals("C")) {
        views.setTextViewText(R.id.rtimetv_widget_temperature_max, String.valueOf(
            Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
        views.setTextViewText(R.id.rtimetv_widget_temperature_min, String.valueOf(
            Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
        views.setTextViewText(R.id.rtimetv_widget_temperature, String.valueOf(
            Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
        views.setTextViewText(R.id.rtimetv_widget_temp_unit, "C");
      } else {
        views.setTextViewText(R.id.rtimetv_widget_temperature_max,
            String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
        views.setTextViewText(R.id.rtimetv_widget_temperature_min,
            String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
        views.setTextViewText(R.id.rtimetv_widget_temperature,
            String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
        views.setTextViewText(R.id.rtimetv_widget_temp_unit, "F");
      }
      // Clears any bitmap set earlier on the overlay background, so only the resource background
      // set above shows.
      views.setImageViewBitmap(R.id.rtimeiv_background_widget, null);
      // The text becomes "(type) NN%" when a precipitation type is present, or " NN%" when it is
      // not.
      StringBuilder rtimetv_widget_chance_of_rain = new StringBuilder();
      if (!WeatherUtils.isPrecipTypeEmpty(context,
          weatherEntity.getCurrently().getPrecipType())) {
        rtimetv_widget_chance_of_rain.append("(").append(
            WeatherUtils.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).append(")");
      }
      try {

        // A null probability counts as "0". The int cast truncates, so "0.356" becomes 35 and the
        // text ends as " 35%".
        String precipProbability = weatherEntity.getCurrently().getPrecipProbability() == null? "0" : weatherEntity.getCurrently().getPrecipProbability();
        rtimetv_widget_chance_of_rain.append(" ").append((int) (Float.parseFloat(precipProbability) * 100));
      } catch (NumberFormatException e) {
        // An unparsable probability is shown as 0 rather than stopping the render.
        rtimetv_widget_chance_of_rain.append(" ").append("0");
      }
      rtimetv_widget_chance_of_rain.append("%");
      views.setTextViewText(R.id.rtimetv_widget_chance_of_rain, rtimetv_widget_chance_of_rain.toString());
      // Humidity is a fraction, so 0.634 × 100.0 rounds to 63 and is shown as "63%".
      views.setTextViewText(R.id.rtimetv_widget_humidity,
          String.valueOf((Math.round(weatherEntity.getCurrently().getHumidity() * 100.0))) + "%");
      // 30 × 60 × 1000 = 1,800,000 ms, i.e. thirty minutes. Older data is still drawn now, and a
      // reload is requested only when the device is online.
      if (System.currentTimeMillis() - weatherEntity.getUpdatedTime()
          >= 30 * 60 * 1000
          && UtilsLib.isNetworkConnect(context)) {
        requestWeatherUpdate(context, address, null);
      }
      bindListViews(context, views, appWidgetId);
      WeatherUtils.markWidgetUpdated(context,appWidgetId);
    } else {
      // A new load is requested only if this location is not already loading and the network is
      // up. Only then does the refresh animation show through showLoadingAnim.
      if (!WidgetHelper.loadingLocations.contains(location) && UtilsLib.isNetworkConnect(
          context)) {
        requestWeatherUpdate(context, address, null);
        showLoadingAnim = true;
      }
      // Placeholders replace the address, summary and temperature that were drawn earlier with the
      // device-time defaults.
      views.setTextViewText(R.id.rtimetv_widget_address_name, "--");
      views.setTextViewText(R.id.rtimetv_widget_summary, "--");
      views.setImageViewResource(R.id.rtimeiv_widget_summary, WeatherUtils.getWeatherIcon(""));
      views.setImageViewResource(R.id.rtimeiv_default_background_widget, BackgroundResolver.getBackground(""));
      views.setTextViewText(R.id.rtimetv_widget_temperature, "");
      views.setTextViewText(R.id.rtimetv_widget_temp_unit, "");
      WeatherUtils.markWidgetUpdated(context,appWidgetId);
    }

    // Each action is built per widget id, so the next, previous and refresh buttons act on this
    // widget only.
    PendingIntent pendingIntentNext = buildActionIntent(context, appWidgetId,
        "com.realtimeforecast.weatherWIDGET_NEXT");
    PendingIntent pendingIntentPrevious = buildActionIntent(context, appWidgetId,
        "com.realtimeforecast.weatherWIDGET_PREVIOUS");
    PendingIntent pendingIntentRefresh = buildActionIntent(context, appWidgetId,
        "com.realtimeforecast.weatherWIDGET_REFRESH");

    PendingIntent pendingIntentHourly = buildActionIntent(context, appWidgetId,
        "com.realtimeforecast.weather.WIDGET_HOURLY_NEXT");
    PendingIntent pendingIntentDaily = buildActionIntent(context, appWidgetId,
        "com.realtimeforecast.weather.WIDGET_DAILY_NEXT");
    views.setOnClickPendingIntent(R.id.rtimeiv_next_widget, pendingIntentNext);
    views.setOnClickPendingIntent(R.id.rtimeiv_previous_widget, pendingIntentPrevious);
    views.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget, pendingIntentRefresh);
    // The hourly and daily lists use these as templates that their item click intents fill in.
    views.setPendingIntentTemplate(R.id.rtimewidget_hourly_list, pendingIntentHourly);
    views.setPendingIntentTemplate(R.id.rtimewidget_daily_list, pendingIntentDaily);
    // Taps on the refresh animation send the "fake" action built with id 11, not the refresh
    // action, so pressing it mid-refresh does not start another refresh.
    PendingIntent pendingIntentFake = buildActionIntent(context,
        11,
        "fake");
    views.setOnClickPendingIntent(R.id.rtimeiv_refresh_widget_animation, pendingIntentFake);

    // With one location or none there is nothing to page through, so the arrows are hidden.
    if (locationCount <= 1) {
      views.setViewVisibility(R.id.rtimeiv_next_widget, View.GONE);
      views.setViewVisibility(R.id.rtimeiv_previous_widget, View.GONE);
    } else {
      views.setViewVisibility(R.id.rtimeiv_next_widget, View.VISIBLE);
      views.setViewVisibility(R.id.rtimeiv_previous_widget, View.VISIBLE);
    }
    if (WidgetHelper.isRefreshing(appWidgetId)) {
      views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
      views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);

    } else {
      views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.VISIBLE);
      views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.GONE);
    }
    // This check runs after the isRefreshing branch, so a load started in this pass always shows
    // the animation.
    if (showLoadingAnim) {
      views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
      views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
    }

    Intent configIntent = new Intent(context, ConfigScreen.class);
    // PendingIntents are matched by their intent's action but not by extras. Using the widget id
    // as the action keeps each widget's config intent distinct even though every one uses request
    // code 0.
    configIntent.setAction(String.valueOf(appWidgetId));
    configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
    configIntent.setFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
    // address passed to ConfigScreen stays current.
    PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent,
        WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    views.setOnClickPendingIntent(R.id.rtimell_widget, configPendingIntent);

    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  /**
   * The placeholder shows the device's current date and time. Tapping it opens ConfigScreen with
   * the widget id, so the user can pick a location.
   */
  public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
    views.setTextViewText(R.id.rtimetv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(),
        "EEE, " + TimeFormatter.getDatePattern(context, System.currentTimeMillis())));
    views.setImageViewResource(R.id.rtimeiv_background_widget_empty,
        R.drawable.partly_cloudy_day_widget_bg);
    // Unlike populateViews, the AM/PM marker here is part of the same text as the time.
    if (timeFormat.equals("12h")) {
      views.setTextViewText(R.id.rtimetv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(),
          "hh:mm a"));
    } else {
      views.setTextViewText(R.id.rtimetv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(),
          "HH:mm"));
    }
    Intent configIntent = new Intent(context, ConfigScreen.class);
    configIntent.setAction(String.valueOf(appWidgetId));
    configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    // This intent carries the widget id as an extra and leaves out FLAG_ACTIVITY_CLEAR_TASK, which
    // the populated widget's config intent includes.
    configIntent.setFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent,
        WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    views.setOnClickPendingIntent(R.id.rtimell_widget_empty, configPendingIntent);
    return views;
  }

  /**
   * Loads weather off the main thread and hands the result, possibly null, to onWeatherLoaded
   * on the main thread.
   */
  private class WeatherUpdateTask extends AsyncTask<String, Void, WeatherEntity> {

    /**
     * These fields capture one update request so onPostExecute can finish it with the same views
     * and widget id.
     */
    private Context context;
    private AppWidgetManager appWidgetManager;
    private int appWidgetId;
    private RemoteViews views;
    private Address address;
    private String location;

    public WeatherUpdateTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
        RemoteViews views,
        Address address,
        String location) {
      this.context = context;
      this.appWidgetManager = appWidgetManager;
      this.appWidgetId = appWidgetId;
      this.views = views;
      this.address = address;
      this.location = location;
    }

    @Override
    protected WeatherEntity doInBackground(String... params) {

      // Runs on a worker thread. A null result is passed on as is, and populateViews treats it as
      // "no data".
      return locationResolver.loadWeather(context, location);
    }

    @Override
    protected void onPostExecute(WeatherEntity weatherEntity) {
      // Runs on the main thread and is skipped when the task was cancelled by a newer updateWidget
      // call.
      onWeatherLoaded(context, appWidgetManager, appWidgetId, views, address, location,
          weatherEntity);
    }
  }
}
