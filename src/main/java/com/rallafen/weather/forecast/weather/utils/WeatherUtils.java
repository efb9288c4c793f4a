package com.rallafen.weather.forecast.weather.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.ImageView;

import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.Precipitation;
import com.rallafen.weather.forecast.weather.models.Pressure;
import com.rallafen.weather.forecast.weather.models.WindSpeed;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.service.LckScrn;
import com.rallafen.weather.forecast.weather.widgets.WidgetHelper;
import com.realtimeforecast.weather.R;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import java.util.Locale;

/**
 * Weather helpers shared by the screens, the widgets and the services.
 */
public class WeatherUtils {

    /** The picture drawn behind the widget previews of the widget guide. */
    public static int getPreviewBackground() {
        return R.drawable.bg_widget_preview;
    }

    /** Whether temperatures are shown in °F (the setting is stored as "true"/"false"). */
    public static boolean isFahrenheit(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /** Whether a network connection is up. */
    public static boolean isNetworkAvailable(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    /**
     * Whether a place found for the device is named by its full address rather than by its last
     * parts (region and country). No screen offers the short form, so the full address is used.
     */
    public static boolean isFullAddressEnabled(Context context) {
        return true;
    }

    /** The key that a searched text is cached under: trimmed and in lower case. */
    public static String toSearchKey(String text) {
        return text.trim().toLowerCase(Locale.ROOT);
    }

    /** Whether the app may draw over other apps, which the lock screen needs. */
    public static boolean hasLockScreenPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /** Opens the system screen that grants drawing over other apps; the result comes back as 1102. */
    public static void requestLockScreenPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 1102);
    }

    /** The cache key of a place's weather. */
    public static String getLocationKey(double lat, double lng) {
        return lat + "," + lng;
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    /** A temperature given in °F, shown in °F or °C as the settings say, such as "21°C". */
    public static String temperatureText(Context context, double fahrenheit) {
        if (isFahrenheit(context)) {
            return Math.round(fahrenheit) + "°F";
        }
        return Math.round(fahrenheitToCelsius(fahrenheit)) + "°C";
    }

    /** The forecast in a server reply, or null when the reply cannot be read. */
    public static WeatherEntity parseWeatherData(String json) {
        try {
            return JsonParser.fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** The long name of a wind speed unit, as the unit choice lists it. */
    public static String getWindSpeedUnitName(Context context, WindSpeed unit) {
        return WindSpeed.getList(context).get(unit.ordinal());
    }

    /** The symbol of a wind speed unit. */
    public static String getWindSpeedUnitShortName(Context context, WindSpeed unit) {
        String[] symbols = {"mph", "km/h", "m/s", "kn", "ft/s"};
        return symbols[unit.ordinal()];
    }

    public static double convertWindSpeed(double mph, WindSpeed unit) {
        switch (unit) {
            case Kmh:
                return mph * 1.609344;
            case Ms:
                return mph * 0.44704;
            case Knot:
                return mph * 0.868976;
            case Fts:
                return mph * 5280 / 3600;
            default:
                return mph;
        }
    }

    public static double convertPressure(double hPa, Pressure unit) {
        switch (unit) {
            case mmHg:
                return hPa * 0.750062;
            case atm:
                return hPa / 1013.25;
            default:
                return hPa;
        }
    }

    public static double convertPrecipitation(double inches, Precipitation unit) {
        return unit == Precipitation.mm ? inches * 25.4 : inches;
    }

    /** Stores the default units on the first run, so that every screen reads the same ones. */
    public static void prepareFirstLaunch(Context context) {
        setDefault(context, "key_wind_speed_unit_new", WindSpeed.Kmh.toString());
        setDefault(context, "key_pressure_unit_new", Pressure.hPa.toString());
        setDefault(context, "key_precipitation_unit_new", Precipitation.mm.toString());
    }

    private static void setDefault(Context context, String key, String value) {
        if (SharedPreference.getString(context, key, null) == null) {
            SharedPreference.setString(context, key, value);
        }
    }

    /** Told whether a detail screen is shown over the home screen's pages; nothing else needs to know. */
    public static void setScreenActive(Context context, boolean active) {
    }

    /** Whether a location provider (GPS or network) is turned on. */
    public static boolean hasLocationProvider(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Shows a background picture in the view. */
    public static void applyBackground(Context context, int drawableRes, ImageView view) {
        if (view != null) {
            view.setImageResource(drawableRes);
        }
    }

    /** Whether any widget of this app is on the home screen, so that the backup alarm is needed. */
    public static boolean isWidgetAlarmNeeded(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return false;
        }
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            if (info.provider.getPackageName().equals(context.getPackageName())
                    && manager.getAppWidgetIds(info.provider).length > 0) {
                return true;
            }
        }
        return false;
    }

    /** The text of a file in the app's assets, or null when it cannot be read. */
    public static String readAsset(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** Redraws every home-screen widget from the cached weather. */
    public static void updateWidgets(Context context) {
        sendToWidgets(context, AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    }

    /** Fetches new weather for the place of every home-screen widget and redraws them. */
    public static void refreshWidgets(Context context) {
        sendToWidgets(context, WidgetHelper.ACTION_REFRESH);
    }

    /** Sends the action to each widget provider of the app that has widgets on the home screen. */
    private static void sendToWidgets(Context context, String action) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        Intent query = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        query.setPackage(context.getPackageName());
        List<ResolveInfo> providers = context.getPackageManager().queryBroadcastReceivers(query, 0);
        for (ResolveInfo info : providers) {
            ComponentName provider = new ComponentName(context, info.activityInfo.name);
            int[] ids = manager.getAppWidgetIds(provider);
            if (ids != null && ids.length > 0) {
                Intent intent = new Intent(action).setComponent(provider);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        }
    }

    /** The saved address with this id, or null. */
    public static Address getAddressById(Context context, String id) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses != null) {
            for (Address address : addresses) {
                if (String.valueOf(address.getId()).equals(id)) {
                    return address;
                }
            }
        }
        return null;
    }

    /** PendingIntent flags, made immutable where the platform knows the flag. */
    public static int getPendingIntentFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /** The forecast summary as shown to the user (the app's only language is the forecast's). */
    public static String translateSummary(String summary, Context context) {
        return summary == null ? "" : summary;
    }

    /** True when the forecast names no kind of precipitation. */
    public static boolean isPrecipTypeEmpty(Context context, String precipType) {
        return precipType == null || precipType.trim().isEmpty() || precipType.equalsIgnoreCase("none");
    }

    /** The name of a precipitation kind ("rain", "snow", "sleet"). */
    public static String getPrecipTypeText(Context context, String precipType) {
        if ("rain".equalsIgnoreCase(precipType)) {
            return context.getString(R.string.rtimetxt_precip_rain);
        } else if ("snow".equalsIgnoreCase(precipType)) {
            return context.getString(R.string.rtimetxt_precip_snow);
        } else if ("sleet".equalsIgnoreCase(precipType)) {
            return context.getString(R.string.rtimetxt_precip_sleet);
        }
        return precipType == null ? "" : precipType;
    }

    /** The weather icon of a forecast icon code; cloudy for "" or an unknown code. */
    public static int getWeatherIcon(String icon) {
        if (icon == null) {
            return R.drawable.ic_cloudy_max;
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_clear_day_max;
            case "clear-night":
                return R.drawable.ic_clear_night_max;
            case "rain":
                return R.drawable.ic_rain_max;
            case "snow":
                return R.drawable.ic_snow_max;
            case "sleet":
                return R.drawable.ic_sleet_max;
            case "wind":
                return R.drawable.ic_wind_max;
            case "fog":
                return R.drawable.ic_fog_max;
            case "partly-cloudy-day":
                return R.drawable.ic_partly_cloudy_day_max;
            case "partly-cloudy-night":
                return R.drawable.ic_partly_cloudy_night_max;
            default:
                return R.drawable.ic_cloudy_max;
        }
    }

    /** The weather icon of a summary and icon code: a humid summary gets the humidity icon. */
    public static int getWeatherIcon(String summary, String icon) {
        if (summary != null && summary.contains("Humid")) {
            return R.drawable.humidity;
        }
        return getWeatherIcon(icon);
    }

    public static String formatUvIndex(Context context, double uvIndex) {
        return context.getString(R.string.rtimetxt_uv_index, Math.round(uvIndex));
    }

    /** The icon of a moon phase given as the fraction of the lunation (0 new, 0.5 full). */
    public static int getMoonPhaseIcon(double moonPhase) {
        int[] icons = {R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent,
                R.drawable.ic_moon_first_quarter, R.drawable.ic_moon_waxing_gibbous,
                R.drawable.ic_moon_full, R.drawable.ic_moon_waning_gibbous,
                R.drawable.ic_moon_last_quarter, R.drawable.ic_moon_waning_crescent};
        return icons[(int) Math.round(moonPhase * 8) % 8];
    }

    /** A widget drawn with its weather is no longer waiting for a refresh. */
    public static void markWidgetUpdated(Context context, int appWidgetId) {
        WidgetHelper.refreshingWidgetIds.remove(appWidgetId);
    }

    /** A wind speed given in mph, in the unit chosen in the settings, such as "12 km/h". */
    public static String formatWindSpeed(Context context, double mph) {
        WindSpeed unit = WindSpeed.Mph;
        try {
            unit = WindSpeed.valueOf(SharedPreference.getString(context, "key_wind_speed_unit_new", WindSpeed.Mph.toString()));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return Math.round(convertWindSpeed(mph, unit)) + " " + getWindSpeedUnitShortName(context, unit);
    }

    /** Whether times are shown in 12-hour form (the setting is stored as "true"/"false"). */
    public static boolean is12HourFormat(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    /**
     * Shows the weather lock screen while it is turned on, with the first place's cached weather
     * (which the lock screen reads under "KEY_ADD_DATABASE_WEATHER").
     */
    public static void showLockScreen(Context context) {
        if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) return;
        List<Address> places = ApplicationModules.getAddressList(context);
        if (!places.isEmpty() && places.get(0).getGeometry() != null && places.get(0).getGeometry().getLocation() != null) {
            Address place = places.get(0);
            WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context,
                    getLocationKey(place.getGeometry().getLocation().getLat(), place.getGeometry().getLocation().getLng()));
            if (weather != null) weather.setAddressFormatted(place.getFormatted_address());
            PreferenceHelper.saveObjectSPR(weather, "KEY_ADD_DATABASE_WEATHER", context);
        }
        context.startService(new Intent(context, LckScrn.class));
    }

    /** Whether a service of this app is running. */
    public static boolean isServiceRunning(Context context, Class<?> service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean is24HourFormat(Context context) {
        return !is12HourFormat(context);
    }

    /** A whole temperature as shown, without its unit. */
    public static String formatTemperature(long temperature) {
        return String.valueOf(temperature);
    }

    /** The compass direction (N, NE, ...) the wind blows from, given its bearing in degrees. */
    public static String getWindDirection(double bearing, Context context) {
        String[] directions = context.getResources().getStringArray(R.array.rtimewind_directions);
        int index = (int) Math.round(((bearing % 360) + 360) % 360 / 45) % 8;
        return directions[index];
    }
}
