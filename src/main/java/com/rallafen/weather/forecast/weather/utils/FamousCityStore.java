package com.rallafen.weather.forecast.weather.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.FamousCity;
import com.rallafen.weather.forecast.weather.models.GeoPlace;

import java.util.List;

/**
 * Places known without a lookup: the famous cities that the local search offers, the names found
 * for points (GeoPlaces, kept by their coordinates as the callers format them, "#.####") and the
 * country of the current place.
 */
public class FamousCityStore {

    private static SharedPreferences geoPlaces(Context context) {
        return context.getSharedPreferences("geo_places", Context.MODE_PRIVATE);
    }

    public static void saveGeoPlace(Context context, GeoPlace geoPlace) {
        geoPlaces(context).edit().putString(geoPlace.latitude + "," + geoPlace.longitude, new Gson().toJson(geoPlace)).apply();
    }

    /** The place saved for the coordinates, or null. */
    public static GeoPlace findGeoPlace(Context context, String latitude, String longitude) {
        String json = geoPlaces(context).getString(latitude + "," + longitude, null);
        return json == null ? null : new Gson().fromJson(json, GeoPlace.class);
    }

    /** Stores the famous cities of a JSON list (the asset Famous_Cities) for the local search. */
    public static void saveCities(Context context, String json) {
        List<FamousCity> cities = new Gson().fromJson(json, new TypeToken<List<FamousCity>>() {
        }.getType());
        ApplicationModules.getInstants().saveFamousCities(context, cities);
    }

    public static void storeCountry(Context context, String country) {
        PreferenceHelper.saveStringSPR("KEY_COUNTRY", country, context);
    }
}
