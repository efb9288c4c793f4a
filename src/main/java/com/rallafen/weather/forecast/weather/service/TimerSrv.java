/*
 * Posts a daily weather notification when started with an HOUR_OF_DAY extra matching the current
 * hour, at most once per day and hour. onHandleIntent records the day and hour in shared
 * preferences before calling loadWeather. loadWeather picks the stored current-location address or
 * the first saved address, posts at once from weather cached in the database, and requests fresh
 * weather when the cache is older than 15 minutes and the network is available. The response
 * reaches onLocationSuccess and is parsed and saved by an AsyncTask, whose onPostExecute posts
 * again from the shared weather field.
 */
package com.rallafen.weather.forecast.weather.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.rallafen.weather.forecast.weather.HomeScreen;
import com.rallafen.weather.forecast.weather.utils.NotificationUtils;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.weather.Currently;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.network.GeocodeCallback;
import com.rallafen.weather.forecast.weather.network.LocationSource;
import com.rallafen.weather.forecast.weather.network.WeatherFetcher;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import com.android.volley.Response;

import java.lang.reflect.Type;
import java.util.List;

public class TimerSrv extends IntentService implements Response.ErrorListener, GeocodeCallback{

    /**
     * Notification title, set by loadWeather before any showNotification call.
     */
    private String addressName;
    /**
     * Shared by loadWeather, the parsing task and showNotification; while it is null nothing is
     * posted.
     */
    private WeatherEntity weather;
    private WeatherFetchTask weatherTask;
    private Address address = new Address();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    public TimerSrv() {
        super("AlarmService");
    }

    /**
     * Does nothing when weather is null. The text is Celsius by default, e.g. a converted 21.6
     * rounds to "22°C (summary)". The Fahrenheit form replaces it only when the stored string
     * parses as true, which Boolean.parseBoolean grants for "true" in any case and refuses for
     * null or anything else.
     */
    private void showNotification() {
        Intent notificationIntent = new Intent(this, HomeScreen.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (weather != null){

            Currently currently = weather.getCurrently();
            double celsius = WeatherUtils.fahrenheitToCelsius(currently.getTemperature());
            long roundOff = Math.round(celsius);
            String newTemperature= roundOff + "°C ("+WeatherUtils.translateSummary(currently.getSummary(), this)+")";

            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",this))) {
                newTemperature= Math.round(currently.getTemperature()) + "°F ("+WeatherUtils.translateSummary(currently.getSummary(), this)+")";
            }

            // The small icon follows the current condition's icon code.
            int iconId = WeatherUtils.getWeatherIcon(currently.getIcon());

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Notification.Builder notificationBuilder;

            // From API 26 a low-importance channel is created; older versions use the builder
            // without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "DailyNotifyChannel";
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "DailyNotifyChannel", NotificationManager.IMPORTANCE_LOW);
                notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
                mNotificationManager.createNotificationChannel(notificationChannel);
            } else {
                notificationBuilder = new Notification.Builder(this);
            }

            // The fixed id makes each daily notification replace the previous one instead of
            // stacking; DEFAULT_ALL asks for default sound, vibration and lights, though from API
            // 26 the channel settings apply.
            mNotificationManager.notify(NotificationUtils.DAILY_NOTIFICATION_ID,
                    notificationBuilder.setContentIntent(
                            PendingIntent.getActivity(
                                    this,
                                    0,
                                    notificationIntent,
                                    WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT)))
                            .setContentTitle(addressName)
                            .setContentText(newTemperature)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setSmallIcon(iconId)
                            .build());
        }
    }

    @Override
    public void onCreate() {
        startForegroundNotification();
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without extras or without HOUR_OF_DAY do nothing beyond the foreground start
        // already made.
        if (intent != null && intent.getExtras() != null) {
            Bundle b = intent.getExtras();
            if (b.containsKey("HOUR_OF_DAY")) {
                int hour = intent.getExtras().getInt("HOUR_OF_DAY");
                int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(),"HH"));
                int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(),"mm"));
                DebugLog.loge("hour: " + hour);
                DebugLog.loge("currentHour: " + currentHour);
                DebugLog.loge("currentMinutes: " + currentMinutes);
                // The once-per-slot key is today's day string, a space and the scheduled hour,
                // e.g. hour 7 appends " 7". If the start arrives after its hour has passed, the
                // hours differ and nothing is shown.
                String currentDateAndTime = UtilsLib.getDateTime(System.currentTimeMillis(),"dd/MM/yyyy")+" "+hour;

                // show the daily notification only once per day and hour
                if (hour == currentHour) {
                    // The flag is stored before loading, so a second start in the same hour is
                    // skipped even if this load fails or finds no address.
                    String flag = SharedPreference.getString(this, "com.realtimeforecast.weather.DAILY_NOTIFICATION_FLAG", "");
                    if (!flag.equals(currentDateAndTime)) {
                        SharedPreference.setString(this, "com.realtimeforecast.weather.DAILY_NOTIFICATION_FLAG", currentDateAndTime);
                        loadWeather();
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    private void startForegroundNotification(){
        NotificationUtils.startForeground(this, 112233);
    }

    private void loadWeather(){

        // This setting picks the source: the address object read through a Gson type token under
        // KEY_OBJECT_ADDRESS, or the first entry of the saved list.
        boolean isCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type_address = new com.google.gson.reflect.TypeToken<Address>() {}.getType();

        // Reset so a missing address ends in the cancel below instead of reusing an earlier one.
        address = null;
        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type_address, this);
        } else {
            List provinceArrayList = Preference.getAddressList(this);
            if (provinceArrayList != null && provinceArrayList.size() != 0) {
                address = (Address) provinceArrayList.get(0);
            }
        }
        // Without an address the previous daily notification is removed; the check below then
        // fails and nothing else happens.
        if (address == null) NotificationManagerCompat.from(this).cancel(NotificationUtils.DAILY_NOTIFICATION_ID);


        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            addressName = address.getFormatted_address();

            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();


            String locationKey = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();

            weather = ApplicationModules.getInstants().getWeatherData(this, locationKey);

            // Posts from cached weather of any age, so a notification appears even if no fresh
            // data arrives.
            showNotification();

            // A cache younger than 15 minutes (900,000 ms) is kept. Otherwise a request is made
            // only with the network available; without it the cached notification stays.
            if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < 15 * 60 * 1000L){
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
            } else {
                if (WeatherUtils.isNetworkAvailable(this)){
                    WeatherFetcher task = new WeatherFetcher(LocationSource.NOTIFI_WEATHER, this);
                    task.requestWeather(lat, lng, 0);
                }
            }
        }
    }

    @Override
    public void onLocationSuccess(LocationSource source, String response, String locationKey) {
        // Only NOTIFI_WEATHER responses are handled; a pending parse of an earlier response is
        // cancelled so the newest one wins.
        if (source.equals(LocationSource.NOTIFI_WEATHER)){
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }

            weatherTask = new WeatherFetchTask(this, response);
            String url = "";
            weatherTask.execute(url);
        }
    }

    @Override
    public void onLocationFailed(LocationSource source, int errorCode, String errorString) {

    }

    /**
     * Parses and saves the response in the background, then reposts the notification on the main
     * thread.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {

        String json;
        Context context;
        WeatherEntity entity = null;

        WeatherFetchTask(Context ctx, String response) {
            json = response;
            context = ctx;
        }

        @Override
        protected Boolean doInBackground(String... values) {

            // The shared field is overwritten even with null, so after a failed parse
            // onPostExecute posts nothing.
            weather = entity = WeatherUtils.parseWeatherData(json);

            if (entity != null){
                // Stamping the current time lets a loadWeather within the next 15 minutes use this
                // cache.
                entity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    entity.setAddressFormatted(address.getFormatted_address());
                    try {
                        String locationKey = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(context, locationKey, entity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after doInBackground and uses the address name set earlier
            // by loadWeather.
            showNotification();
        }

    }


    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {

    }

}
