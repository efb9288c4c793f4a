package com.rallafen.weather.forecast.weather.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallafen.weather.forecast.weather.models.FamousCity;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.Location.Geometry;
import com.rallafen.weather.forecast.weather.models.Location.Location;
import com.rallafen.weather.forecast.weather.models.search.SearchAddress;
import com.rallafen.weather.forecast.weather.models.search.SearchAddressEntity;
import com.rallafen.weather.forecast.weather.models.weather.DataHour;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.realtimeforecast.weather.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The app's data: the places to show, the weather cached per place (JSON under its "lat,lng" key
 * in the "weather_data" preferences), the places found by server searches (JSON under the search
 * key in "address_searched") and the famous cities (one JSON list in "famous_cities").
 */
public class ApplicationModules {
    /** Flag set when the current place changed, so its weather is loaded again. */
    public static final String IS_NEED_UPDATE_CURRENT = "IS_NEED_UPDATE_CURRENT";
    private static final String KEY_FAMOUS_CITIES = "KEY_FAMOUS_CITIES";

    /** Receives the places that match a local search, on the main thread. */
    public interface SearchCallback {
        void onSearchResult(String key, List<Address> results);
    }

    private static ApplicationModules instance;
    private final Gson gson = new Gson();

    public static synchronized ApplicationModules getInstants() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /** The place found for the device (stored under "KEY_OBJECT_ADDRESS"), or null. */
    public static Address getCurrentAddress(Context context) {
        return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
    }

    /**
     * The places to show: while "KEY_CURRENT_LOCATION" is on, the current place first (a
     * placeholder without a point until it is found), then the saved places.
     */
    public static List<Address> getAddressList(Context context) {
        List<Address> list = new ArrayList<>();
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getCurrentAddress(context);
            if (current == null) {
                current = new Address(context.getString(R.string.rtimetxt_current_location), false);
            }
            current.isCurrentAddress = true;
            list.add(current);
        }
        list.addAll(Preference.getAddressList(context));
        return list;
    }

    private static SharedPreferences weatherStore(Context context) {
        return context.getSharedPreferences("weather_data", Context.MODE_PRIVATE);
    }

    private static SharedPreferences searchStore(Context context) {
        return context.getSharedPreferences("address_searched", Context.MODE_PRIVATE);
    }

    public void saveWeatherData(Context context, String key, WeatherEntity weather) {
        weatherStore(context).edit().putString(key, gson.toJson(weather)).apply();
    }

    /** The weather cached under the key, with the time it was fetched, or null. */
    public WeatherEntity getWeatherData(Context context, String key) {
        String json = weatherStore(context).getString(key, null);
        try {
            return json == null ? null : gson.fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** Drops the hours before the current one from every cached forecast. */
    public void clearOldDataOfHourlyWeather(Context context) {
        long hourStart = System.currentTimeMillis() / 3600000L * 3600L;
        for (String key : weatherStore(context).getAll().keySet()) {
            WeatherEntity weather = getWeatherData(context, key);
            if (weather == null || weather.getHourly() == null || weather.getHourly().getData() == null) {
                continue;
            }
            boolean changed = false;
            for (Iterator<DataHour> it = weather.getHourly().getData().iterator(); it.hasNext(); ) {
                if (it.next().getTime() < hourStart) {
                    it.remove();
                    changed = true;
                }
            }
            if (changed) {
                saveWeatherData(context, key, weather);
            }
        }
    }

    public void saveAddressSearched(Context context, SearchAddress searchAddress) {
        searchStore(context).edit().putString(searchAddress.key, gson.toJson(searchAddress)).apply();
    }

    private static SharedPreferences cityStore(Context context) {
        return context.getSharedPreferences("famous_cities", Context.MODE_PRIVATE);
    }

    /** The famous cities; empty until they are saved. */
    public List<FamousCity> getFamousCities(Context context) {
        String json = cityStore(context).getString(KEY_FAMOUS_CITIES, null);
        List<FamousCity> cities = json == null ? null : gson.fromJson(json, new TypeToken<List<FamousCity>>() {
        }.getType());
        return cities == null ? new ArrayList<>() : cities;
    }

    public void saveFamousCities(Context context, List<FamousCity> cities) {
        cityStore(context).edit().putString(KEY_FAMOUS_CITIES, gson.toJson(cities)).apply();
    }

    /**
     * The places whose name contains the query (ignoring case): first those found by earlier
     * server searches, then the famous cities (by city name). The callback gets the query as its key.
     */
    public void searchLocal(Context context, String query, SearchCallback callback) {
        String part = query.trim().toLowerCase(Locale.ROOT);
        List<Address> results = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (Map.Entry<String, ?> entry : searchStore(context).getAll().entrySet()) {
            SearchAddress searched = gson.fromJson(entry.getValue().toString(), SearchAddress.class);
            if (searched.results == null) {
                continue;
            }
            for (SearchAddressEntity entity : searched.results) {
                addMatch(results, names, part, entity.address_name, entity.address_name, entity.country_name,
                        entity.latitude, entity.longitude);
            }
        }
        for (FamousCity city : getFamousCities(context)) {
            String name = city.country == null || city.country.isEmpty() ? city.city : city.city + ", " + city.country;
            addMatch(results, names, part, city.city, name, city.country, city.latitude, city.longitude);
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onSearchResult(query, results);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSearchResult(query, results));
        }
    }

    private static void addMatch(List<Address> results, Set<String> names, String part, String matched,
                                 String name, String country, double lat, double lng) {
        if (matched == null || !matched.toLowerCase(Locale.ROOT).contains(part) || !names.add(name.toLowerCase(Locale.ROOT))) {
            return;
        }
        Address address = new Address();
        address.setFormatted_address(name);
        address.country = country == null ? "" : country;
        address.setGeometry(new Geometry(new Location(lat, lng)));
        results.add(address);
    }
}
