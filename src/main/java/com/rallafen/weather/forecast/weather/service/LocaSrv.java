/*
 * Gets one high-accuracy device fix through the Play Services location client, turns it into an
 * address and stores it for the weather screens, widgets and notification. An enqueued job
 * reconnects the client, onConnected asks for a single update, and each fix goes to
 * GetAddressIntentServ, whose answer returns through LocationResultReceiver and
 * LocationResultTask. When that yields no address, a remote reverse-geocode request is sent, and
 * AddressLookupTask parses and saves its JSON reply. Both paths save the address under
 * KEY_OBJECT_ADDRESS, flag current weather for update and send the location-service broadcast,
 * which several failure paths also send. A provider-change receiver registered in onCreate
 * restarts the client or repeats the lookup.
 */
package com.rallafen.weather.forecast.weather.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.core.app.JobIntentService;
import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.rallafen.weather.forecast.weather.utils.FamousCityStore;
import com.rallafen.weather.forecast.weather.utils.LocationPermissionHelper;
import com.rallafen.weather.forecast.weather.utils.NotificationUtils;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.CurrentLocation.AddressLocation;
import com.rallafen.weather.forecast.weather.models.CurrentLocation.Components;
import com.rallafen.weather.forecast.weather.models.CurrentLocation.CurrentLocation;
import com.rallafen.weather.forecast.weather.models.GeoPlace;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.Location.Geometry;
import com.rallafen.weather.forecast.weather.network.GeocodeCallback;
import com.rallafen.weather.forecast.weather.network.GeocodeRequest;
import com.rallafen.weather.forecast.weather.network.LatLngQuery;
import com.rallafen.weather.forecast.weather.network.LocationSource;
import com.utility.DebugLog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as its own listener for client connection, location updates, geocode replies and network
 * errors, so every callback below reads and writes the same fields.
 */
public class LocaSrv extends JobIntentService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,
        GeocodeCallback, Response.ErrorListener {
    /**
     * Set to the service itself in onCreate; onConnected returns early while it is still null.
     */
    private Context context;
    /**
     * Stays null when Play Services is unavailable, and reconnectClient then never connects.
     */
    private GoogleApiClient apiClient;
    /**
     * Latest fix from onLocationChanged, null until the first one arrives; the provider receiver's
     * repeat lookup and LocationResultTask's saving are skipped while it is null.
     */
    protected Location location;
    /**
     * True from the start of an address lookup until LocationResultTask receives its answer; if
     * still true when the client connects, the lookup is started again.
     */
    protected boolean locationPending = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private LocationResultReceiver resultReceiver;
    /**
     * Newest background task of each kind; a new result asks the earlier task to cancel and then
     * replaces the reference.
     */
    private LocationResultTask resultTask;
    private AddressLookupTask addressTask;

    /**
     * With GPS on, the client is restarted to get a fresh fix; otherwise the last known fix, if
     * any, is looked up again.
     */
    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) {
                reconnectClient();
            } else {
                refreshLocationIfKnown();
            }
        }
    };

    /**
     * Disconnecting first makes connect start a new session; the client is built here if onCreate
     * could not build it, and stays unconnected if building fails again.
     */
    private void reconnectClient() {
        disconnectClient();
        if (apiClient == null) {
            buildApiClient();
        }
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    private void disconnectClient() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    private void refreshLocationIfKnown() {
        if (location != null) {
            startAddressLookup();
        }
    }

    private void showOngoingNotification() {
        NotificationUtils.showOngoingNotification(this);
    }

    /**
     * Tells listeners that location handling has ended, whether or not a new address was saved.
     */
    private void broadcastLocationChanged() {
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    /**
     * Each job only restarts the client; the fix and address work then continue asynchronously in
     * the connection and location callbacks.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        reconnectClient();
    }

    /**
     * A client with the location API is built only when Play Services reports SUCCESS; any other
     * code leaves apiClient unchanged. An exception while checking or building sends the
     * location-service broadcast instead.
     */
    protected synchronized void buildApiClient() {
        try {
            int resultCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (resultCode == ConnectionResult.SUCCESS) {
                GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(context);
                apiClientBuilder.addConnectionCallbacks(this);
                apiClientBuilder.addOnConnectionFailedListener(this);
                apiClientBuilder.addApi(LocationServices.API);
                apiClient = apiClientBuilder.build();
            }
        } catch (Exception e) {
            sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        }
    }

    /**
     * Widgets are always refreshed; the ongoing notification is shown only when its preference is
     * on.
     */
    public void refreshNotification() {
        WeatherUtils.refreshWidgets(context);
        boolean isNotifyOnGoing = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (isNotifyOnGoing) {
            showOngoingNotification();
        }
    }


    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects the same client after a suspension.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is closed and listeners are told, with no fix requested.
        disconnectClient();
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }


    @Override
    public void onConnected(Bundle bundle) {
        if (context == null) return;

        try {
            if (LocationPermissionHelper.hasLocationPermission(context)) {
                // setNumUpdates(1) ends the request after the first fix, so the 10 s interval and
                // 1 s fastest interval only matter until that fix is delivered.
                LocationRequest mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(10 * 1000);
                mLocationRequest.setFastestInterval(1000);
                mLocationRequest.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, mLocationRequest, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }
            // Repeats a lookup that was started but never answered, using the stored fix.
            if (locationPending) {
                startAddressLookup();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Reports false when the location service is unavailable or the check throws.
     */
    public boolean isGpsEnabled() {
        try {
            LocationManager lm = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
            return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Passes the current fix and resultReceiver to GetAddressIntentServ; its answer arrives in
     * LocationResultReceiver.onReceiveResult.
     */
    protected void startAddressService() {
        try {
            Intent intent = new Intent(this, GetAddressIntentServ.class);
            intent.putExtra("com.realtimeforecast.weather.RECEIVER", resultReceiver);
            intent.putExtra("com.realtimeforecast.weather.LOCATION_DATA_EXTRA", location);
            context.startService(intent);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        // The Handler is made on the thread running onCreate, the main thread, so results are
        // posted there.
        resultReceiver = new LocationResultReceiver(new Handler());

        buildApiClient();
        // Registered here and unregistered in onDestroy, matching the service lifetime.
        registerReceiver(providerReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(providerReceiver);
        disconnectClient();
        super.onDestroy();
    }

    /**
     * Every job uses the same job id, so all work for this service shares one queue; enqueue
     * errors are only printed.
     */
    public static void enqueueWork(Context context, Intent work) {
        try {
            JobIntentService.enqueueWork(context, LocaSrv.class, 179654, work);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location locaMap) {
        // A null fix is ignored and the stored location kept.
        if (locaMap != null) {
            location = locaMap;
            startAddressLookup();
        }
    }

    /**
     * Marks the lookup as pending before starting it, so a reconnect can repeat it if no answer
     * comes.
     */
    public void startAddressLookup() {
        locationPending = true;
        startAddressService();
    }

    // Falls back to a remote reverse-geocoding request when the local lookup gave no address.
    private void requestGeocode(double lat, double lng) {
        try {
            // Without network nothing is sent, and no broadcast follows on this path.
            if (WeatherUtils.isNetworkAvailable(this)) {
                GeocodeRequest geocodeRequest = new GeocodeRequest();
                geocodeRequest.send(LatLngQuery.build(lat, lng), "GET_ADDRESS_FROM_LAT_LNG", true, this, LocationSource.ADDRESS_DETAILS);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError result) {
        // A network error still sends the location-service broadcast, without saving an address.
        broadcastLocationChanged();
    }

    @Override
    public void onLocationSuccess(LocationSource type, String res, String searchTerm) {
        // Only non-empty address-detail replies are parsed; other source types are ignored here.
        if (type == LocationSource.ADDRESS_DETAILS && res != null && !res.isEmpty()) {

            if (addressTask != null) {
                addressTask.cancel(true);
                addressTask = null;
            }
            addressTask = new AddressLookupTask(this, res);
            addressTask.execute(new String[]{""});
        }
    }

    // Builds a short "region, country" name from the address components.
    private String formatAddress(AddressLocation ar) {
        // A null result gives an empty name.
        if (ar == null) return "";
        try {
            StringBuilder address = new StringBuilder();
            ArrayList<Components> comp = ar.address_components;
            // Output follows component order; for a state component "Ontario" followed by a
            // country "Canada", the loop builds "Ontario, Canada".
            for (int i = 0; i < comp.size(); i++) {
                if (comp.get(i).types.contains("administrative_area_level_1")) {
                    address.append(comp.get(i).long_name);
                }
                if (comp.get(i).types.contains("country")) {
                    address.append(", ");
                    address.append(comp.get(i).long_name);
                }
            }
            return address.toString().trim();
        } catch (Exception e) {
            // If reading the components throws, such as on a null component list, the full
            // formatted address is used instead.
            DebugLog.loge(e);
            return ar.getFormatted_address();
        }
    }

    @Override
    public void onLocationFailed(LocationSource type, int responseCode, String reason) {
        // Only failures of the address-details request are reported to listeners.
        if (type == LocationSource.ADDRESS_DETAILS) {
            broadcastLocationChanged();
        }

    }

    /**
     * Parses in two steps, text to JsonObject and then to CurrentLocation; malformed input returns
     * null, which AddressLookupTask treats like a reply with no results.
     */
    private CurrentLocation parseLocation(String json) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            JsonObject jObj = gson.fromJson(json, JsonObject.class);
            Type objType = new com.google.gson.reflect.TypeToken<CurrentLocation>() {
            }.getType();
            return gson.fromJson(jObj, objType);
        } catch (Exception ignored) {
            return null;
        }
    }


    // Receives the result of GetAddressIntentServ.
    class LocationResultReceiver extends ResultReceiver {
        public LocationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Each result starts a new background task, so the Bundle is handled off the main
            // thread.
            if (resultTask != null) {
                resultTask.cancel(true);
                resultTask = null;
            }
            resultTask = new LocationResultTask(resultCode, resultData);
            resultTask.execute(new String[]{""});
        }
    }


    /**
     * Handles GetAddressIntentServ's answer: saves it when usable, otherwise falls back to the
     * remote request.
     */
    private class LocationResultTask extends AsyncTask<String, Void, Boolean> {
        int resultCode;
        Bundle resultData;

        LocationResultTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        protected Boolean doInBackground(String... string) {
            // Cleared first, so a later reconnect does not repeat the lookup for this answer.
            locationPending = false;
            String addressOutput = resultData.getString("com.realtimeforecast.weather.RESULT_DATA_KEY");
            if (location != null) {
                // Code 0 with non-empty text counts as a found address; any other code, or empty
                // text, goes to the remote request.
                if (resultCode == 0) {
                    if (addressOutput != null && !addressOutput.isEmpty()) {
                        Address address = new Address();
                        Geometry geometry = new Geometry(new com.rallafen.weather.forecast.weather.models.Location.Location(location.getLatitude(), location.getLongitude()));
                        address.setFormatted_address(addressOutput);
                        address.setGeometry(geometry);

                        // Stores the text with the fix's coordinates, marks current weather for
                        // update, then notifies listeners, widgets and the notification.
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                        PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                        Intent locServiceIntent = new Intent("com.droidteam.weather.location.service");
                        sendBroadcast(locServiceIntent);
                        refreshNotification();

                    } else {
                        requestGeocode(location.getLatitude(), location.getLongitude());
                    }
                } else {
                    DebugLog.loge("ERROR: " + addressOutput);

                    requestGeocode(location.getLatitude(), location.getLongitude());
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean mm) {
        }
    }

    /**
     * Turns a remote reverse-geocode reply into the saved address and a stored place record.
     */
    private class AddressLookupTask extends AsyncTask<String, Void, Boolean> {
        private String response;
        private Context context;

        AddressLookupTask(Context context, String response) {
            this.response = response;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... string) {
            CurrentLocation cl = parseLocation(response);
            // Null or empty results broadcast and stop without saving.
            if (cl == null || cl.getResults().isEmpty()) {
                sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                return false;
            }
            try {
                // Only the first result is used, for both the full and the short name.
                String full_address_name = cl.getResults().get(0).getFormatted_address();
                String short_address_name = formatAddress(cl.getResults().get(0));
                // The short name replaces the full one unless the full address is enabled.
                boolean useFullAddress = WeatherUtils.isFullAddressEnabled(context);
                if (!useFullAddress) {
                    full_address_name = short_address_name;
                }
                Address address = new Address();
                Geometry geometry = new Geometry(new com.rallafen.weather.forecast.weather.models.Location.Location(location.getLatitude(), location.getLongitude()));
                address.setFormatted_address(full_address_name);
                address.setGeometry(geometry);

                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);

                PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);

                Intent locServiceIntent = new Intent("com.droidteam.weather.location.service");
                sendBroadcast(locServiceIntent);
                refreshNotification();
                WeatherUtils.refreshWidgets(context);

                // US symbols keep a dot separator in any locale; up to four decimals, no trailing
                // zeros, so 48.856613 becomes "48.8566" and 12.5 stays "12.5".
                DecimalFormat df = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));
                GeoPlace geoPlace = new GeoPlace();
                geoPlace.latitude = df.format(location.getLatitude());
                geoPlace.longitude = df.format(location.getLongitude());
                geoPlace.full_address_name = full_address_name;
                geoPlace.short_address_name = short_address_name;
                // The place is also recorded through FamousCityStore with both name forms; an
                // exception anywhere above is ignored and the task still returns true.
                FamousCityStore.saveGeoPlace(context, geoPlace);
                return true;
            } catch (Exception ignored) {
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean bool) {
        }
    }

}
