package com.rallafen.weather.forecast.weather.widgets.base;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.rallafen.weather.forecast.weather.activities.ConfigScreen;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.service.WidgetSrv;
import com.rallafen.weather.forecast.weather.utils.TimeFormatter;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.widgets.LocationResolver;
import com.rallafen.weather.forecast.weather.widgets.WidgetHelper;
import com.rallafen.weather.forecast.weather.widgets.hourly.WidgetDailySrv;
import com.rallafen.weather.forecast.weather.widgets.hourly.WidgetHourlySrv;
import com.rallafen.weather.forecast.weather.widgets.transparent.WidgetTransparentDailySrv;
import com.realtimeforecast.weather.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * What the 16 widget providers share: drawing every widget of the provider on update, the next,
 * previous, refresh and list actions, the settings a widget is drawn with, and the helpers the
 * providers fill their views with.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {
    private static final String KEY_LAST_UPDATE = "KEY_WIDGET_LAST_UPDATE";
    private static final int[] CLOCK_IDS = {R.id.rtimetv_widget_hour, R.id.rtimetv_time};
    private static final int[] CLOCK_TYPE_IDS = {R.id.rtimetv_widget_hour_type, R.id.rtimetv_time_type};

    /** Created by the provider on its first update. */
    protected LocationResolver locationResolver;
    /** "12h" or "24h". */
    protected String timeFormat = "24h";
    /** "C" or "F". */
    protected String temperatureUnit = "C";
    /** The count of saved places the arrows page through. */
    protected int locationCount;

    /** When a widget was last drawn, in ms since 1970 (0 if never). */
    public static long getLastUpdateTime(Context context) {
        return context.getSharedPreferences(WidgetHelper.PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_UPDATE, 0);
    }

    public abstract Class getProviderClass();

    /** The height of the widget in home-screen cells. */
    public abstract int getRowCount();

    /** Finds the widget's place and starts loading its weather, which ends in onWeatherLoaded. */
    public abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    /** Fills and pushes the views of a place; weatherEntity is null when nothing is cached. */
    protected abstract void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                          RemoteViews views, Address address, String locationKey,
                                          WeatherEntity weatherEntity);

    protected void onWeatherLoaded(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                   RemoteViews views, Address address, String locationKey,
                                   WeatherEntity weatherEntity) {
        populateViews(context, appWidgetManager, appWidgetId, views, address, locationKey, weatherEntity);
        context.getSharedPreferences(WidgetHelper.PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_LAST_UPDATE, System.currentTimeMillis()).apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        loadSettings(context);
        if (WidgetHelper.ACTION_NEXT.equals(action) || WidgetHelper.ACTION_PREVIOUS.equals(action)) {
            WidgetHelper.moveLocation(context, appWidgetId, WidgetHelper.ACTION_NEXT.equals(action) ? 1 : -1, locationCount);
            drawWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
        } else if (WidgetHelper.ACTION_REFRESH.equals(action)) {
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            for (int id : appWidgetIds != null ? appWidgetIds : new int[]{appWidgetId}) {
                refreshWidget(context, id);
            }
        } else if (WidgetHelper.ACTION_HOURLY.equals(action) || WidgetHelper.ACTION_DAILY.equals(action)) {
            openApp(context, appWidgetId);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            drawWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /** Draws one widget with a provider of its own, whose single load task no other widget cancels. */
    private void drawWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        BaseWidgetProvider provider = this;
        try {
            provider = (BaseWidgetProvider) getProviderClass().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        provider.loadSettings(context);
        provider.updateWidget(context, appWidgetManager, appWidgetId);
    }

    private void loadSettings(Context context) {
        timeFormat = WeatherUtils.is12HourFormat(context) ? "12h" : "24h";
        temperatureUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        List<Address> addresses = ApplicationModules.getAddressList(context);
        locationCount = addresses == null ? 0 : addresses.size();
    }

    /** Fetches the weather of the widget's place, showing the spinner until the fetch ends. */
    private void refreshWidget(Context context, int appWidgetId) {
        Address address = new LocationResolver().getAddress(context, WidgetHelper.getLocationIndex(context, appWidgetId), appWidgetId);
        if (address == null) {
            return;
        }
        WidgetHelper.refreshingWidgetIds.add(appWidgetId);
        requestWeatherUpdate(context, address, null);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.GONE);
        views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.VISIBLE);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, views);
    }

    /** Opens the app on the widget's place (a tap on a row of its lists). */
    private void openApp(Context context, int appWidgetId) {
        Intent intent = new Intent(context, ConfigScreen.class);
        Address address = new LocationResolver().getAddress(context, WidgetHelper.getLocationIndex(context, appWidgetId), appWidgetId);
        if (address != null) {
            intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** Asks WidgetSrv for new weather of the place; onQueued, if given, runs once it is asked. */
    protected void requestWeatherUpdate(Context context, Address address, Runnable onQueued) {
        String locationKey = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng());
        WidgetHelper.failedAddressIds.remove(locationKey);
        WidgetHelper.loadingLocations.add(locationKey);
        Intent intent = new Intent(context, WidgetSrv.class);
        intent.putExtra(WidgetHelper.ACTION_REFRESH, true);
        intent.putExtra("ADDRESS_ENTITY", address);
        WidgetSrv.startWork(context, intent);
        if (onQueued != null) {
            onQueued.run();
        }
    }

    /** A broadcast of the action to this provider for the widget (or request code) id. */
    protected PendingIntent buildActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, getProviderClass());
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The list templates must stay mutable for the rows' fill-in intents.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(context, appWidgetId, intent, flags);
    }

    /** Binds the hourly and daily lists to the services that list the place's forecast. */
    protected void bindListViews(Context context, RemoteViews views, int appWidgetId) {
        boolean transparent = getClass().getPackage().getName().endsWith(".transparent");
        views.setRemoteAdapter(R.id.rtimewidget_hourly_list, listIntent(context, WidgetHourlySrv.class, appWidgetId));
        views.setRemoteAdapter(R.id.rtimewidget_daily_list, listIntent(context,
                transparent ? WidgetTransparentDailySrv.class : WidgetDailySrv.class, appWidgetId));
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(new int[]{appWidgetId},
                R.id.rtimewidget_hourly_list);
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(new int[]{appWidgetId},
                R.id.rtimewidget_daily_list);
    }

    private static Intent listIntent(Context context, Class service, int appWidgetId) {
        Intent intent = new Intent(context, service);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The data makes each widget's intent distinct, so that each gets its own factory.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return intent;
    }

    /** Shows the refresh button and hides the spinner, before the views are filled. */
    protected void prepareViews(RemoteViews views) {
        views.setViewVisibility(R.id.rtimeiv_refresh_widget, View.VISIBLE);
        views.setViewVisibility(R.id.rtimeiv_refresh_widget_animation, View.GONE);
    }

    /** Keeps the widget's clock running in the device's time zone. */
    protected void applyDefaultTimeZone(RemoteViews views) {
        applyTimeZone(views, null);
    }

    /** Keeps the widget's clock running in the time zone of the place, in the set time format. */
    protected void applyTimeZone(RemoteViews views, String timeZoneId) {
        boolean is12h = "12h".equals(timeFormat);
        for (int id : CLOCK_IDS) {
            views.setCharSequence(id, "setFormat12Hour", is12h ? "hh:mm" : "HH:mm");
            views.setCharSequence(id, "setFormat24Hour", is12h ? "hh:mm" : "HH:mm");
            views.setString(id, "setTimeZone", timeZoneId);
        }
        for (int id : CLOCK_TYPE_IDS) {
            views.setCharSequence(id, "setFormat12Hour", is12h ? "a" : "");
            views.setCharSequence(id, "setFormat24Hour", is12h ? "a" : "");
            views.setString(id, "setTimeZone", timeZoneId);
        }
    }

    /** Today's date in the time zone, such as "Mon, Jan 05". */
    protected String formatDate(Context context, String timeZoneId) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, " + TimeFormatter.getDatePattern(context,
                System.currentTimeMillis()), Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date());
    }

    /** Galaxy Note 8 (models SM-N950…), which has its own layouts. */
    protected boolean isNote8(Context context) {
        return Build.MODEL != null && Build.MODEL.startsWith("SM-N950");
    }

    /** Galaxy S8 and S8+ (models SM-G950…, SM-G955…), which have their own layouts. */
    protected boolean isS8(Context context) {
        return Build.MODEL != null && (Build.MODEL.startsWith("SM-G950") || Build.MODEL.startsWith("SM-G955"));
    }

    /** Other tall screens (twice as long as wide or more) use the "hl" layouts. */
    protected boolean useHlLayout(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        return shortSide > 0 && longSide >= 2 * shortSide;
    }
}
