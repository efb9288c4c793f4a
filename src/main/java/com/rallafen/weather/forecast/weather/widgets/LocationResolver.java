package com.rallafen.weather.forecast.weather.widgets;

import android.content.Context;

import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;

import java.util.List;

/**
 * Finds the saved place a widget shows and its cached weather.
 */
public class LocationResolver {

    /**
     * The saved place at the widget's index (wrapped round the count of places), or null when
     * there is none or it has no coordinates yet.
     */
    public Address getAddress(Context context, int locationIndex, int appWidgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        Address address = addresses.get(Math.abs(locationIndex) % addresses.size());
        if (address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return null;
        }
        WidgetHelper.setWidgetLocation(context, appWidgetId, WeatherUtils.getLocationKey(
                address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()));
        return address;
    }

    /** The cached weather of a place, or null. Reads storage: call it off the main thread. */
    public WeatherEntity loadWeather(Context context, String locationKey) {
        return ApplicationModules.getInstants().getWeatherData(context, locationKey);
    }

    /** The cached weather of the place a widget shows, or null. Call it off the main thread. */
    public WeatherEntity loadWidgetWeather(Context context, int appWidgetId) {
        Address address = getAddress(context, WidgetHelper.getLocationIndex(context, appWidgetId), appWidgetId);
        if (address == null) {
            return null;
        }
        return loadWeather(context, WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng()));
    }
}
