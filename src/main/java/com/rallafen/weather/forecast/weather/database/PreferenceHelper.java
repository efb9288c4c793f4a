package com.rallafen.weather.forecast.weather.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.rallafen.weather.forecast.weather.utils.RadarUtils;
import com.rallafen.weather.forecast.weather.service.WidgetWeatherData;

import java.lang.reflect.Type;

/**
 * The app's settings and small saved objects, in the default SharedPreferences. Booleans, strings
 * and ints keep their own types; objects are stored as Gson JSON.
 */
public class PreferenceHelper {
    private static final long ADS_GIFT_INTERVAL = 2 * 60 * 1000L;
    private static final long ADS_OPA_INTERVAL = 10 * 60 * 1000L;

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanSPR(String key, Context context) {
        return getBooleanSPR(key, context, false);
    }

    public static boolean getBooleanSPR(String key, Context context, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /** The stored value as text, or null when the key is not set. */
    public static String getStringKey(String key, Context context) {
        return getPreferences(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static int getIntSPR(String key, Context context, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void removeKeySPR(String key, Context context) {
        getPreferences(context).edit().remove(key).apply();
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        getPreferences(context).edit().putString(key, new Gson().toJson(object)).apply();
    }

    /** The object stored under the key, or null when it is not set or cannot be read. */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getStringKey(key, context);
        try {
            return json == null ? null : new Gson().fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    /** Marks the data under the key as changed, so it is loaded again (for example the current place's weather). */
    public static void saveKeyWeatherDataCurAllChange(Context context, String key) {
        saveBooleanSPR(key, true, context);
    }

    public static boolean canShowAdsGift(Context context) {
        return System.currentTimeMillis() - getPreferences(context).getLong("KEY_TIME_SHOW_ADS_GIFT", 0) >= ADS_GIFT_INTERVAL;
    }

    public static void saveTimeShowAdsGift(Context context, long time) {
        getPreferences(context).edit().putLong("KEY_TIME_SHOW_ADS_GIFT", time).apply();
    }

    public static boolean canShowAdsOPA(Context context) {
        return System.currentTimeMillis() - getPreferences(context).getLong("KEY_TIME_SHOW_ADS_OPA", 0) >= ADS_OPA_INTERVAL;
    }

    public static void saveTimeShowAdsOPA(Context context, long time) {
        getPreferences(context).edit().putLong("KEY_TIME_SHOW_ADS_OPA", time).apply();
    }

    /** The radar layer last chosen on the radar screen, or the default layer. */
    public static String getRadarType(Context context) {
        String type = getStringKey("KEY_RADAR_TYPE", context);
        return type == null ? RadarUtils.DEFAULT_RADAR_TYPE : type;
    }

    public static void saveRadarType(Context context, String type) {
        saveStringSPR("KEY_RADAR_TYPE", type, context);
    }

    /** What the ongoing notification showed last, or null. */
    public static WidgetWeatherData getNotifyWeatherData(Context context) {
        return (WidgetWeatherData) getObjectSPR("KEY_NOTIFY_WEATHER_DATA", WidgetWeatherData.class, context);
    }

    public static void saveNotifyWeatherData(Context context, WidgetWeatherData data) {
        saveObjectSPR(data, "KEY_NOTIFY_WEATHER_DATA", context);
    }
}
