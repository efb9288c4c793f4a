/*
 * Keeps home-screen weather widgets up to date as a queued background service. onHandleWork takes
 * an address from the intent extras and passes it to refreshWeather. For an address with
 * coordinates, refreshWeather checks the cached weather for those coordinates: if the data is
 * missing or at least 30 minutes old it asks WeatherFetcher for new weather, otherwise it redraws
 * widgets from the cache. A current-location address without coordinates starts a location request
 * instead. Results that reach the GeocodeCallback methods are handled by LocationSource: weather
 * JSON is parsed and saved, and an IP-based location is saved and fed back into refreshWeather. A
 * Handler loop, started in onCreate, refreshes every widget each 30 minutes until the work is
 * stopped or the service is destroyed.
 */
package com.rallafen.weather.forecast.weather.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.JobIntentService;
import com.google.gson.Gson;

import com.rallafen.weather.forecast.weather.utils.LocationPermissionHelper;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.Location.Geometry;
import com.rallafen.weather.forecast.weather.models.Location.Location;
import com.rallafen.weather.forecast.weather.models.LocationNetwork;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.widgets.WidgetHelper;
import com.rallafen.weather.forecast.weather.network.GeocodeCallback;
import com.rallafen.weather.forecast.weather.network.LocationFetcher;
import com.rallafen.weather.forecast.weather.network.LocationSource;
import com.rallafen.weather.forecast.weather.network.WeatherFetcher;
import com.realtimeforecast.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import com.google.gson.JsonObject;

public class WidgetSrv extends JobIntentService implements GeocodeCallback, Handler.Callback {
    /**
     * Fixed id that enqueueWork uses to route queued work to this service; it must stay the same
     * on every call.
     */
    private static final int JOB_ID = 189400;
    /**
     * Carries the recurring refresh message back to handleMessage through the Handler.Callback
     * this service implements.
     */
    private Handler handler = new Handler(this);
    /**
     * The Message.what code that marks the recurring widget refresh.
     */
    private static final int WIDGET_LOOP = 22;

    private LocationFetcher locationFetcher;
    private WeatherFetcher weatherFetcher;
    private Context context;

    /**
     * At most one of each task is tracked; starting a new one cancels the one still running.
     */
    CoordinateTask coordinateTask = null;
    WeatherRequestTask weatherRequestTask = null;
    /**
     * Set only when the address has to be looked up by the id in the extras.
     */
    String addressId;
    private CurrentLocationTask currentLocationTask;

    @Override
    public boolean onStopCurrentWork() {
        cancelScheduledUpdate();
        return true;
    }

    public void cancelScheduledUpdate() {
        if (handler != null) {
            handler.removeMessages(WIDGET_LOOP);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Refreshes every widget and then queues the next pass after 30 * 60 * 1000 = 1,800,000
        // ms, so the loop repeats every 30 minutes.
        if (msg.what == WIDGET_LOOP) {
            WeatherUtils.updateWidgets(context);
            if (context != null) {
                scheduleUpdate(30 * 60 * 1000);
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else because handleMessage and the inner tasks read this field
        // rather than the task's own context.
        context = this;
        locationFetcher = new LocationFetcher(this);
        weatherFetcher = new WeatherFetcher(this);
        // Starts the periodic loop as soon as the service exists, independent of any queued
        // intent.
        scheduleUpdate(30 * 60 * 1000);
    }


    @Override
    public void onDestroy() {
        try {
            cancelScheduledUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Static entry point for callers; any failure from enqueueWork is printed and not thrown.
     */
    public static void startWork(Context context, Intent intent) {
        try {
            enqueueWork(context, WidgetSrv.class, JOB_ID, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // Intents without extras carry no address, so there is nothing to refresh.
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        try {
            Bundle bundle = intent.getExtras();
            // Only intents holding the refresh key do work; a serialized Address in the extras
            // takes precedence, and the stored address id is the fallback.
            if (bundle.containsKey("com.realtimeforecast.weatherWIDGET_REFRESH")) {
                Address address = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                if (address == null) {
                    addressId = bundle.getString("ADDRESS_ENTITY_ID");
                    address = WeatherUtils.getAddressById(context, addressId);
                }

                if (address != null) {
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                    refreshWeather(address);
                }
            }

        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Does nothing without a network connection. A current-location address that has no geometry
     * starts a location request, and also queues LocaSrv when location services are enabled. Any
     * other address continues with its stored coordinates.
     */
    public void refreshWeather(Address address) {
        if (UtilsLib.isNetworkConnect(context)) {
            if (address != null) {
                DebugLog.logd("address_id: " + address.getFormatted_address());
                if (address.isCurrentAddress && address.getGeometry() == null) {
                    // get current Location
                    locationFetcher.requestCurrentLocation(context);
                    boolean isAvailableGPS = LocationPermissionHelper.isLocationEnabled(context);
                    if (isAvailableGPS) {
                        Intent service = new Intent(context, LocaSrv.class);
                        LocaSrv.enqueueWork(context, service);
                    }
                } else {
                    double currentLat = address.getGeometry().getLocation().getLat();
                    double currentLong = address.getGeometry().getLocation().getLng();
                    if (coordinateTask != null) {
                        coordinateTask.cancel(true);
                    }
                    // Builds the "lat,lng" cache key, e.g. 48.1 and 11.5 give "48.1,11.5".
                    String param = currentLat + "," + currentLong;
                    coordinateTask = new CoordinateTask(WidgetSrv.this, param, currentLat,
                            currentLong);
                    coordinateTask.execute("");
                }
            }
        }
    }


    @Override
    public void onLocationSuccess(LocationSource locationSource, String param, String address_id) {
        if (currentLocationTask != null) {
            currentLocationTask.cancel(true);
            currentLocationTask = null;
        }
        currentLocationTask = new CurrentLocationTask(locationSource, WidgetSrv.this, param,
                address_id);
        currentLocationTask.execute("");

        WeatherUtils.updateWidgets(context);
    }

    @Override
    public void onLocationFailed(LocationSource locationSource, int code, String address_id) {
        // Only weather-request failures are handled, by showing whatever weather is cached for
        // that address id.
        if (locationSource.equals(LocationSource.WEATHER_REQUEST)) {
            if (weatherRequestTask != null) {
                weatherRequestTask.cancel(true);
            }
            weatherRequestTask = new WeatherRequestTask(WidgetSrv.this, address_id);
            weatherRequestTask.execute("");
        }
    }

    /**
     * Removing any pending WIDGET_LOOP first leaves at most one refresh queued, so calling this
     * again restarts the timer instead of adding another loop.
     */
    public void scheduleUpdate(long time) {
        if (handler == null) {
            handler = new Handler(this);
        }
        handler.removeMessages(WIDGET_LOOP);
        Message msg = new Message();
        msg.what = WIDGET_LOOP;
        handler.sendMessageDelayed(msg, time);
    }

    /**
     * Processes a successful location or weather payload off the main thread, with the action
     * chosen by the LocationSource it was created with.
     */
    private class CurrentLocationTask extends AsyncTask<String, Void, Boolean> {
        private LocationSource loca;
        private String param;
        private Context context;
        private WeatherEntity weatherEntity = null;
        private String address_id;

        CurrentLocationTask(LocationSource locationSource, Context context, String param, String address_id) {
            this.loca = locationSource;
            this.param = param;
            this.address_id = address_id;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            if (loca.equals(LocationSource.WEATHER_REQUEST)) {
                // The timestamp added here is what CoordinateTask later compares against its
                // 30-minute limit.
                weatherEntity = WeatherUtils.parseWeatherData(param);
                if (weatherEntity != null) {
                    weatherEntity.setUpdatedTime(System.currentTimeMillis());

                    if (address_id != null) {
                        ApplicationModules.getInstants().saveWeatherData(WidgetSrv.this.context,
                                address_id, weatherEntity);
                    }

                    // After a successful parse the widget is redrawn and the address is removed
                    // from the failed set, so the widget no longer shows as failed.
                    WidgetHelper.updateWidget(address_id);

                    if (WidgetHelper.failedAddressIds.contains(address_id)) {
                        WidgetHelper.failedAddressIds.remove(address_id);
                    }
                }
            } else if (loca.equals(LocationSource.CURRENT_LOCATION_IP)) {
                // Builds a current-location Address from the IP lookup, saves it under
                // KEY_OBJECT_ADDRESS and flags the current weather for update. If any step throws,
                // the label falls back to a string resource.
                LocationNetwork locationNetwork = parseLocation(param);
                final Address address = new Address();
                address.isCurrentAddress = true;
                try {
                    address.setFormatted_address(locationNetwork.getCity() + "," +
                            locationNetwork.getCountry());
                    Location location = new Location(locationNetwork.getLatitude(),
                            locationNetwork.getLongitude());
                    address.setGeometry(new Geometry(location));
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    address.setFormatted_address(context.getString(R.string.rtimetxt_advertisement));
                }
                // update current location again
                refreshWeather(address);
            }
            // Always reports success; onPostExecute ignores the result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

        }
    }

    /**
     * Parses in two steps, from the JSON text to a JsonObject and then to LocationNetwork;
     * malformed input is printed and null is returned.
     */
    private LocationNetwork parseLocation(String json) {
        try {
            LocationNetwork locationNetwork;
            Gson gson = new Gson();
            JsonObject data = gson.fromJson(json, JsonObject.class);
            locationNetwork = gson.fromJson(data, new com.google.gson.reflect.TypeToken<LocationNetwork>() {
            }.getType());
            return locationNetwork;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the cached weather stored under the "lat,lng" key, then decides in onPostExecute
     * whether to fetch or reuse it.
     */
    private class CoordinateTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String cacheKey;

        private double latitude;
        private double longitude;

        public CoordinateTask(Context context, String cacheKey, double latitude,
                              double longitude) {
            this.context = context;
            this.cacheKey = cacheKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return ApplicationModules.getInstants().getWeatherData(context, cacheKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity entity) {
            // Does nothing when either coordinate is exactly zero. Data updated 20 minutes ago
            // (1,200,000 ms, under 1,800,000) is reused; data from 40 minutes ago, or no data at
            // all, triggers a new request.
            if (latitude != 0 && longitude != 0) {
                if (entity == null || (System.currentTimeMillis() - entity.getUpdatedTime())
                        >= 30 * 60 * 1000) {
                    weatherFetcher.setCoordinates(latitude + "," + longitude);
                    weatherFetcher.requestWeather(latitude, longitude, 0);
                } else {
                    WidgetHelper.updateWidget(WeatherUtils.getLocationKey(latitude, longitude));
                    // Redraws every widget one second after the single widget above has been
                    // updated from the cache.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WeatherUtils.updateWidgets(WidgetSrv.this.context);
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Fallback after a failed weather fetch: if nothing is cached for the key, the key is added to
     * failedAddressIds. Either way that widget and then all widgets are redrawn.
     */
    private class WeatherRequestTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String cacheKey;

        public WeatherRequestTask(Context context, String cacheKey) {
            this.context = context;
            this.cacheKey = cacheKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return ApplicationModules.getInstants().getWeatherData(context, cacheKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            if (weatherEntity == null) {
                WidgetHelper.failedAddressIds.add(cacheKey);
            }

            WidgetHelper.updateWidget(cacheKey);
            WeatherUtils.updateWidgets(WidgetSrv.this.context);
        }
    }
}
