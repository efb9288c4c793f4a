/*
 * Background service that gets weather for the first saved address and then shows the weather news
 * dialog. onCreate reuses the cached forecast when it is at most 15 minutes old; otherwise
 * WeatherFetcher requests fresh data and reports back to this service. onLocationSuccess parses
 * the JSON, stamps and saves it under the "lat,lng" key, refreshes widgets on a new thread, and
 * shows the dialog. The service stops itself on a missing address list, a thrown exception, a
 * failed request, or dismissal of the dialog.
 */
package com.rallafen.weather.forecast.weather.news;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.rallafen.weather.forecast.weather.utils.JsonParser;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.network.GeocodeCallback;
import com.rallafen.weather.forecast.weather.network.LocationSource;
import com.rallafen.weather.forecast.weather.network.WeatherFetcher;
import com.utility.DebugLog;

import java.util.List;

public class FetchInfoServ extends Service implements GeocodeCallback, DialogInterface.OnDismissListener {
    private Context context;

    private Address address;
    private WeatherFetcher weatherRequest;
    private WeatherEntity cachedWeather;
    /**
     * Non-null while a dialog exists; onDismiss releases it and sets it back to null.
     */
    private WeatherNewsDialog newsDialog;
    private InterstitialAd interstitialAd;

    /**
     * The service is started, not bound, so it returns no binder.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Returns early while a dialog is showing, so a second callback does not stack dialogs.
     * Passing this service as the dismiss listener ties the service's lifetime to the dialog.
     */
    private void showWeatherNews() {
        DebugLog.loge("showWeatherNews");
        if (newsDialog != null && newsDialog.isShowing())
            return;

        newsDialog = new WeatherNewsDialog();
        newsDialog.show(context, this);
        newsDialog.setInterstitialAd(interstitialAd);
    }

    /**
     * Handles only WEATHER_REQUEST results with non-null, non-empty text; other sources and empty
     * text return without stopping the service.
     */
    @Override
    public void onLocationSuccess(LocationSource source, String response, String locationKey) {
        if (context == null) {
            return;
        }
        if (source.equals(LocationSource.WEATHER_REQUEST) && response != null) {
            if (response.isEmpty())
                return;
            try {

                // If parsing gives null, nothing is saved, but the dialog is still shown.
                WeatherEntity weatherEntity = JsonParser.fromJson(response, WeatherEntity.class);
                if (weatherEntity != null) {
                    weatherEntity.setAddressFormatted(this.address.getFormatted_address());
                    // Stamping the time lets the next start within 15 minutes use the cache; a
                    // cached result keeps the time it was fetched at.
                    if (weatherEntity.getUpdatedTime() == 0)
                        weatherEntity.setUpdatedTime(System.currentTimeMillis());
                    // Saves under the same "lat,lng" key that onCreate and DateNewsScreen read.
                    if (this.address != null) {
                        String key = this.address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(context, key, weatherEntity);
                    }
                    // Widget refresh runs on its own thread, so showing the dialog does not wait
                    // for it.
                    Thread thread = new Thread(() -> WeatherUtils.updateWidgets(context));
                    thread.start();
                }

                showWeatherNews();

            } catch (Exception e) {
                // Any exception here, whether from parsing, saving or showing the dialog, stops
                // the service.
                e.printStackTrace();
                stopSelf();
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList == null || addressList.isEmpty()) {
            stopSelf();
            return;
        }
        try {
            address = addressList.get(0);
            String key = this.address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng();
            cachedWeather = ApplicationModules.getInstants().getWeatherData(context, key);
            // Fetches again when nothing is cached or the data is older than 15 × 60 × 1000 =
            // 900,000 ms; for example, data saved 16 minutes ago is requested again. An updated
            // time of 0 always counts as stale.
            if (cachedWeather == null || System.currentTimeMillis() - cachedWeather.getUpdatedTime() > 15 * 60 * 1000L) {
                // This service is passed as the callback, so the fetcher's result arrives in
                // onLocationSuccess or onLocationFailed.
                weatherRequest = new WeatherFetcher(LocationSource.WEATHER_REQUEST, this);
                weatherRequest.requestWeather(
                        address.getGeometry().getLocation().getLat(),
                        address.getGeometry().getLocation().getLng(), 0);
            } else { //should load from database
                // Cached data goes through onLocationSuccess like a network response, so saving,
                // widget updates and the dialog follow one path.
                String response = new com.google.gson.Gson().toJson(cachedWeather);
                onLocationSuccess(LocationSource.WEATHER_REQUEST, response, "");
            }
        } catch (Exception e) {
            // A missing geometry, or any other exception while reading the cache or starting the
            // request, stops the service.
            e.printStackTrace();
            stopSelf();
            return;
        }
    }


    /**
     * Releases the dialog and then stops, which ends the service after its single showing.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (newsDialog != null) {
            newsDialog.release();
            newsDialog = null;
        }
        stopSelf();
    }

    @Override
    public void onLocationFailed(LocationSource source, int codeError, String message) {
        // A failed request ends the service without showing anything.
        stopSelf();
    }
}
