package com.rallafen.weather.forecast.weather.utils;

import android.content.Context;
import android.net.Uri;

import com.rallafen.weather.forecast.weather.models.radar.RadarType;
import com.realtimeforecast.weather.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The radar layers: their type keys (the radar page's overlay names), titles and metrics.
 */
public class RadarUtils {
    public static final String DEFAULT_RADAR_TYPE = "rain";
    private static final String[] TYPES = {"rain", "wind", "temp", "clouds", "pressure"};
    private static final int[] TITLES = {R.string.rtimeradar_rain, R.string.rtimeradar_wind,
            R.string.rtimeradar_temp, R.string.rtimeradar_clouds, R.string.rtimeradar_pressure};

    private static int indexOf(String radarType) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(radarType)) return i;
        }
        return 0;
    }

    /** The overlay name of a type; an unknown type gives the default layer. */
    public static String getOverlay(String radarType) {
        return TYPES[indexOf(radarType)];
    }

    public static String getTitle(Context context, String radarType) {
        return context.getString(TITLES[indexOf(radarType)]);
    }

    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types = new ArrayList<>();
        for (String type : TYPES) {
            types.add(new RadarType(getTitle(context, type), type));
        }
        return types;
    }

    /** The unit the layer is drawn in, or "" when the page's own unit is kept. */
    public static String getMetric(Context context, String radarType) {
        if ("temp".equals(getOverlay(radarType))) {
            return WeatherUtils.isFahrenheit(context) ? "°F" : "°C";
        }
        return "";
    }

    /** Extra query parameters of the radar page, each starting with '&'. */
    public static String getUrlParams(Context context, String radarType) {
        String metric = getMetric(context, radarType);
        return metric.isEmpty() ? "" : "&metric=" + Uri.encode(metric);
    }
}
