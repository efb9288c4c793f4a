package com.rallafen.weather.forecast.weather.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State shared by the widgets and WidgetSrv: the saved place each widget shows, the places whose
 * weather is being fetched or failed to arrive, and the widgets waiting for a refresh. Fetches
 * end on background threads, so every collection is thread-safe.
 */
public class WidgetHelper {
    public static final String ACTION_NEXT = "com.realtimeforecast.weatherWIDGET_NEXT";
    public static final String ACTION_PREVIOUS = "com.realtimeforecast.weatherWIDGET_PREVIOUS";
    public static final String ACTION_REFRESH = "com.realtimeforecast.weatherWIDGET_REFRESH";
    public static final String ACTION_HOURLY = "com.realtimeforecast.weather.WIDGET_HOURLY_NEXT";
    public static final String ACTION_DAILY = "com.realtimeforecast.weather.WIDGET_DAILY_NEXT";
    public static final String PREFS = "com.realtimeforecast.weather.WIDGETS";
    private static final String KEY_INDEX = "KEY_WIDGET_LOCATION_INDEX_";

    /** Location keys ("lat,lng") whose weather is being fetched. */
    public static final Set<String> loadingLocations = ConcurrentHashMap.newKeySet();
    /** Location keys whose last fetch failed with nothing cached. */
    public static final Set<String> failedAddressIds = ConcurrentHashMap.newKeySet();
    /** Widgets whose refresh was asked for and has not ended. */
    public static final Set<Integer> refreshingWidgetIds = ConcurrentHashMap.newKeySet();
    /** The location key each widget showed when it was last drawn. */
    private static final Map<Integer, String> widgetLocations = new ConcurrentHashMap<>();
    private static Context appContext;

    /** The index, in the saved places, of the place the widget shows (0 at first). */
    public static int getLocationIndex(Context context, int appWidgetId) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_INDEX + appWidgetId, 0);
    }

    /** Moves the widget by step places, wrapping around the count of saved places. */
    public static void moveLocation(Context context, int appWidgetId, int step, int count) {
        if (count <= 0) {
            return;
        }
        int index = ((getLocationIndex(context, appWidgetId) + step) % count + count) % count;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_INDEX + appWidgetId, index).apply();
    }

    /** Remembers which place a widget shows, so that the end of its fetch redraws it. */
    static void setWidgetLocation(Context context, int appWidgetId, String locationKey) {
        appContext = context.getApplicationContext();
        widgetLocations.put(appWidgetId, locationKey);
    }

    public static boolean isRefreshing(int appWidgetId) {
        return refreshingWidgetIds.contains(appWidgetId);
    }

    /**
     * The fetch of a place ended: its widgets stop waiting and are redrawn. A failed place stays
     * in loadingLocations, so that drawing it without weather does not fetch it again at once;
     * the refresh button still does.
     */
    public static void updateWidget(String locationKey) {
        if (!failedAddressIds.contains(locationKey)) {
            loadingLocations.remove(locationKey);
        }
        final Context context = appContext;
        if (context == null) {
            return;
        }
        for (final Map.Entry<Integer, String> entry : widgetLocations.entrySet()) {
            if (entry.getValue().equals(locationKey)) {
                refreshingWidgetIds.remove(entry.getKey());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        redraw(context, entry.getKey());
                    }
                });
            }
        }
    }

    private static void redraw(Context context, int appWidgetId) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
        if (info != null) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
            context.sendBroadcast(intent);
        }
    }
}
