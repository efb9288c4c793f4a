/*
 * Keeps an ongoing weather notification current for the first saved address. Each start without
 * the close extra runs loadWeather on the IntentService worker thread. It first reposts the last
 * saved notification data with a refresh animation. It then either uses weather cached in the
 * database for up to 30 minutes, or requests fresh data through WeatherFetcher with this service
 * as the callback. The callback parses the response on an AsyncTask, which saves the result,
 * rebuilds the notification and wakes the worker thread blocked in awaitDataReady through the
 * shared dataReady flag and this object's monitor. The close action turns the notification
 * preference off and cancels the notification.
 */
package com.rallafen.weather.forecast.weather.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.rallafen.weather.forecast.weather.HomeScreen;
import com.rallafen.weather.forecast.weather.utils.NotificationUtils;
import com.rallafen.weather.forecast.weather.utils.TimeFormatter;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.weather.Currently;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.network.GeocodeCallback;
import com.rallafen.weather.forecast.weather.network.LocationSource;
import com.rallafen.weather.forecast.weather.network.WeatherFetcher;
import com.realtimeforecast.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import com.android.volley.Response;

import java.util.List;
import java.util.Locale;

public class NotiSrv extends IntentService implements Response.ErrorListener, GeocodeCallback{

    /**
     * Replaced by loadWeather with the first saved address or null; the parsing task and
     * buildNotifyData read it afterwards, so they depend on loadWeather having set it first.
     */
    private Address address = new Address();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    public NotiSrv() {
        super("NotificationService");
    }

    /**
     * Completion flag of the handshake between the worker thread and the parsing task: cleared
     * before a request, set by signalDataReady, and waited on in awaitDataReady.
     */
    private boolean dataReady;
    private NotifyWeatherTask weatherTask;
    private WeatherEntity currentWeather;
    /**
     * Last saved notification data loaded by loadWeather, reused whenever a fetch fails or times
     * out so the notification falls back to the previous values; it is null if nothing was saved
     * yet, which yields placeholders.
     */
    private WidgetWeatherData notifyData;

    /**
     * Flag and notify() share one monitor block, so a waiter in awaitDataReady either sees the
     * flag before waiting or is woken; called from the parsing task and from onLocationFailed.
     */
    private void signalDataReady(){
        synchronized(this){
            dataReady = true;
            notify();
        }
    }

    // blocks for up to 10 seconds until the weather task reports completion
    private void awaitDataReady(){
        synchronized(this){
            if(!dataReady){
                Log.d("weather", "status notify wait task complete");
                // wait releases the monitor so signalDataReady can enter; it returns on notify,
                // after the 10,000 ms timeout, or on interrupt, which is why the flag is checked
                // again below.
                try { wait(10 * 1000); } catch(InterruptedException ie){ Log.d("weather", "interrupted while wait task complete"); }
                Log.d("weather", "is finish: " + dataReady);

                // After a timeout the refresh animation would keep running, so the previous data
                // is reposted with the static refresh button.
                if (!dataReady) showNotification(notifyData, false);
            }
        }
    }

    @Override
    public void onCreate() {
        startForegroundNotification();
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Only the presence of this extra is checked, not its value. Saving false makes every
        // later showNotification cancel instead of post, and the broadcast lets other components
        // react to the closing.
        if (intent != null && intent.hasExtra("PARAM_ACTION_CLOSE_NOTIFICATION")){
            //close notification
            PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, this);
            NotificationUtils.cancel(this);
            Intent broadCastIntent = new Intent("com.realtimeforecast.weather.close.notification");
            sendBroadcast(broadCastIntent);
            return;
        }

        // Any other intent, including the refresh button's and a null one, refreshes the weather.
        loadWeather();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    private void startForegroundNotification(){
        NotificationUtils.startForeground(this, 112244);
    }

    public void loadWeather(){
        // Reset to null so an empty list ends in the cancel branch instead of keeping the default
        // Address created with the field.
        address = null;
        List<Address> addressList = ApplicationModules.getAddressList(this);
        if (addressList != null && !addressList.isEmpty()) address = addressList.get(0);

        if (address == null) {
            // With no saved location there is nothing to show, so the ongoing notification is
            // removed.
            NotificationManagerCompat.from(this).cancel(NotificationUtils.ONGOING_NOTIFICATION_ID);
            return;
        }

        // A location without geometry or coordinates does nothing, leaving any existing
        // notification as it is.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            String addressName = address.getFormatted_address();
            notifyData = PreferenceHelper.getNotifyWeatherData(this);
            // Shows the stale data at once with the refresh animation while fresh data is loaded.
            showNotification(notifyData, true);

            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            // The cache key is the two coordinates joined by a comma, e.g. 10.5 and 106.7 give
            // "10.5,106.7"; the parsing task builds the same key to save, so both must keep this
            // format.
            String locationKey = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();

            currentWeather = ApplicationModules.getInstants().getWeatherData(this, locationKey);

            // Data younger than 30 minutes (1,800,000 ms) is used without any network request.
            if (currentWeather != null && System.currentTimeMillis() - currentWeather.getUpdatedTime() < 30 * 60 * 1000L){
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(currentWeather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                applyWeather(currentWeather);
            } else {
                // Cleared before the request so a signal left from an earlier run cannot skip the
                // wait.
                dataReady = false;
                WeatherFetcher task = new WeatherFetcher(LocationSource.NOTIFI_TEMP_WEATHER, this);
                task.requestWeather(lat, lng, -1);
                // Blocks the worker thread until the callback chain signals or 10 seconds pass, so
                // onHandleIntent does not return, and the IntentService does not stop itself,
                // before the response is handled.
                awaitDataReady();
            }
        }
    }

    @Override
    public void onLocationSuccess(LocationSource source, String response, String locationKey) {
        // Responses for other sources are ignored.
        if (source.equals(LocationSource.NOTIFI_TEMP_WEATHER)){
            // A pending parse of an earlier response is cancelled so only the newest response
            // updates the notification; cancel(true) does not undo work already done in
            // doInBackground.
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }

            weatherTask = new NotifyWeatherTask(this, response);
            String url = "";
            // doInBackground never reads this argument; the response travels through the
            // constructor.
            weatherTask.execute(url);
        }
    }

    @Override
    public void onLocationFailed(LocationSource source, int errorCode, String errorString) {
        showNotification(notifyData, false);
        signalDataReady();
    }

    /**
     * Parses the weather JSON off the main thread, saves it under the coordinate key, updates the
     * notification and signals the waiting worker thread; all the work is in doInBackground.
     */
    private class NotifyWeatherTask extends AsyncTask<String, Void, Boolean> {

        String json;
        Context context;
        WeatherEntity entity = null;

        NotifyWeatherTask(Context ctx, String response) {
            json = response;
            context = ctx;
        }

        @Override
        protected Boolean doInBackground(String... values) {

            entity = WeatherUtils.parseWeatherData(json);

            if (entity != null){
                // Stamping the current time makes the 30-minute freshness check in loadWeather
                // count from this save.
                entity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    entity.setAddressFormatted(address.getFormatted_address());
                    // A save failure is only printed; the notification is still updated from the
                    // parsed entity.
                    try {
                        String locationKey = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(context, locationKey, entity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                applyWeather(entity);
            } else showNotification(notifyData, false);

            // Signalled on both branches and only after the notification update, so the waiting
            // worker thread resumes once this run has done its work.
            signalDataReady();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }

    }

    /**
     * Turns an entity into the values showNotification displays and that are saved for the next
     * start. The entity temperature is treated as Fahrenheit and converted for Celsius display.
     * Level mapping example: -5 °F gives 140 - (-5) = 145, and -5 °C gives 60 - (-5) = 65.
     * Non-negative values keep their rounded value, so 20 °C stays level 20. Values below -130 °F
     * or -60 °C stay negative.
     */
    private WidgetWeatherData buildNotifyData(WeatherEntity data){

        WidgetWeatherData notifyData = new WidgetWeatherData();

        Currently currently = data.getCurrently();

        boolean isFahrenheit = WeatherUtils.isFahrenheit(this);

        String temp;

        //icon level of the temperature; negative values are shifted above the positive range
        int temp_int;
        if (isFahrenheit){
            String unit = "°" + getString(R.string.rtimeF);
            temp_int = (int) Math.round(currently.getTemperature());
            temp = temp_int + unit;
            if (-130 <= temp_int && temp_int <= -1) temp_int = 140 - temp_int;
        } else {
            String unit = "°" + getString(R.string.rtimeC);
            temp_int = (int) Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));
            temp = temp_int + unit;
            if (-60 <= temp_int && temp_int <= -1) temp_int = 60 - temp_int;
        }

        notifyData.setTemperatureLevel(temp_int);
        notifyData.setFahrenheit(isFahrenheit);
        notifyData.setTemperature(temp);

        //address
        notifyData.setAddress(address.getFormatted_address());

        //icon
        notifyData.setIcon(currently.getIcon());

        //time
        int offsetMillis = TimeFormatter.getOffsetMillis(data);
        // The pattern follows the 24-hour setting, so the same moment reads like 14:05 with HH:mm
        // or 02:05 PM with hh:mm a.
        boolean is24HourFormat = WeatherUtils.is24HourFormat(this);
        String time;
        if (is24HourFormat) time = TimeFormatter.formatTime(offsetMillis, "HH:mm");
        else time = TimeFormatter.formatTime(offsetMillis, "hh:mm a");
        notifyData.setTime(time);

        //humidity
        if (isRtlLayout()){
            // Humidity is a fraction scaled to percent, e.g. 0.65 gives 65; right-to-left layouts
            // put the sign first, giving %65 instead of 65%.
            String humidity = "%" + Math.round(currently.getHumidity() * 100);
            notifyData.setHumidity(humidity);
        } else {
            String humidity = Math.round(currently.getHumidity() * 100) + "%";
            notifyData.setHumidity(humidity);
        }

        notifyData.setSummary(currently.getSummary());

        return notifyData;

    }

    /**
     * Shows fresh data with the static refresh button and saves it, so the next loadWeather can
     * display it before fetching. Called from the worker thread for cached data and from the
     * parsing task's background thread.
     */
    private void applyWeather(WeatherEntity data){
        WidgetWeatherData notifyData = buildNotifyData(data);
        showNotification(notifyData, false);
        PreferenceHelper.saveNotifyWeatherData(this, notifyData);
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {

    }

    /**
     * Every caller passes the KEY_NOTIFICATION_ONGOING check, so once closing has turned it off,
     * any later refresh removes the notification instead of posting. Null data yields placeholder
     * dashes and the default icon. isAnimated swaps the refresh button for its animation view in
     * both layouts.
     */
    public void showNotification(WidgetWeatherData data, boolean isAnimated) {
        if(!PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)){
            NotificationManagerCompat.from(this).cancel(NotificationUtils.ONGOING_NOTIFICATION_ID);
            return;
        }

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.cus_layt_notif2_small);
        RemoteViews bigViews = new RemoteViews(getPackageName(), R.layout.cus_layt_noti2_big);

        if (data == null){
            views.setTextViewText(R.id.rtimetv_time_system, "--:--");
            views.setTextViewText(R.id.rtimetv_temperature, "--");
            views.setTextViewText(R.id.rtimetv_summary, "---");
            views.setTextViewText(R.id.rtimetv_address_second, "---");
            views.setImageViewResource(R.id.rtimeiv_large_weather, WeatherUtils.getWeatherIcon(null, null));

            bigViews.setTextViewText(R.id.rtimetv_time_system, "--:--");
            bigViews.setTextViewText(R.id.rtimetv_temperature, "--");
            bigViews.setTextViewText(R.id.rtimetv_summary, "---");
            bigViews.setTextViewText(R.id.rtimetv_address_second, "---");
            bigViews.setImageViewResource(R.id.rtimeiv_large_weather, WeatherUtils.getWeatherIcon(null, null));
        } else {
            int weatherIcon = WeatherUtils.getWeatherIcon(data.getSummary(), data.getIcon());
            views.setImageViewResource(R.id.rtimeiv_large_weather, weatherIcon);
            views.setTextViewText(R.id.rtimetv_time_system, data.getTime());
            // From API 31 the collapsed layout hides the temperature and its spacer, while the
            // expanded layout still shows the temperature.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                views.setViewVisibility(R.id.rtimetv_temperature, View.GONE);
                views.setViewVisibility(R.id.rtimetv_space1, View.GONE);
            } else {
                views.setTextViewText(R.id.rtimetv_temperature, data.getTemperature());
            }
            views.setTextViewText(R.id.rtimetv_summary, WeatherUtils.translateSummary(data.getSummary(), this));
            views.setTextViewText(R.id.rtimetv_address_second, data.getAddress());

            bigViews.setImageViewResource(R.id.rtimeiv_large_weather, weatherIcon);
            bigViews.setTextViewText(R.id.rtimetv_time_system, data.getTime());
            bigViews.setTextViewText(R.id.rtimetv_temperature, data.getTemperature());
            bigViews.setTextViewText(R.id.rtimetv_summary, WeatherUtils.translateSummary(data.getSummary(), this));
            bigViews.setTextViewText(R.id.rtimetv_address_second, data.getAddress());
        }

        if (isAnimated) {
            views.setViewVisibility(R.id.rtimeiv_refresh, View.GONE);
            views.setViewVisibility(R.id.rtimeiv_refresh_animation, View.VISIBLE);

            bigViews.setViewVisibility(R.id.rtimeiv_refresh, View.GONE);
            bigViews.setViewVisibility(R.id.rtimeiv_refresh_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.rtimeiv_refresh, View.VISIBLE);
            views.setViewVisibility(R.id.rtimeiv_refresh_animation, View.GONE);

            bigViews.setViewVisibility(R.id.rtimeiv_refresh, View.VISIBLE);
            bigViews.setViewVisibility(R.id.rtimeiv_refresh_animation, View.GONE);
        }


        // Refresh and close both start this service with intents that differ only in an extra,
        // which PendingIntent matching ignores. The distinct request codes 1 and 2 keep them from
        // replacing each other, and FLAG_CANCEL_CURRENT replaces an earlier one with the same
        // code.
        Intent refreshIntent = new Intent(this, NotiSrv.class);
        PendingIntent pRefreshIntent = PendingIntent.getService(this, 1, refreshIntent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));
        views.setOnClickPendingIntent(R.id.rtimeiv_refresh, pRefreshIntent);
        bigViews.setOnClickPendingIntent(R.id.rtimeiv_refresh, pRefreshIntent);

        Intent closeIntent = new Intent(this, NotiSrv.class);
        closeIntent.putExtra("PARAM_ACTION_CLOSE_NOTIFICATION", true);
        PendingIntent pCloseIntent = PendingIntent.getService(this, 2, closeIntent, WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));
        views.setOnClickPendingIntent(R.id.rtimeiv_close, pCloseIntent);
        bigViews.setOnClickPendingIntent(R.id.rtimeiv_close, pCloseIntent);

        Intent intent = new Intent(this, HomeScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the body opens HomeScreen; request code 3 keeps it apart from the two service
        // intents.
        PendingIntent pIntent = PendingIntent.getActivity(this, 3, intent, WeatherUtils.getPendingIntentFlags(0));

        String NOTIFICATION_CHANNEL_ID = "OngoingNotifyChannel";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating one again with the same id reuses the existing
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "OngoingNotifyChannel", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);

        // Without data the Celsius level-list is used at level 0.
        if (data == null) builder.setSmallIcon(R.drawable.temp_image_c, 0);
        else {

            // The small icon is a level-list chosen by unit, and the temperature level from
            // buildNotifyData selects its entry.
            if (data.isFahrenheit()){
                setIconDrawable(builder, R.drawable.temp_image_f, data.getTemperatureLevel());
            } else {
                setIconDrawable(builder, R.drawable.temp_image_c, data.getTemperatureLevel());
            }
        }
        builder.setOngoing(true);
        builder.setContentIntent(pIntent);
        builder.setCustomContentView(views);
        builder.setCustomBigContentView(bigViews);
        builder.setOnlyAlertOnce(true);

        Notification n = builder.build();
        // FLAG_NO_CLEAR stops clear-all from removing the notification; this assignment replaces
        // the flags the builder set.
        n.flags = Notification.FLAG_NO_CLEAR;
        notificationManager.notify(NotificationUtils.ONGOING_NOTIFICATION_ID, n);
    }

    /**
     * Used so the humidity text can put the percent sign first in right-to-left layouts; before
     * API 17 the direction comes from the default locale.
     */
    public boolean isRtlLayout() {
        Configuration config = getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        else
            return androidx.core.text.TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    // on API 33+ the small icon is taken from the bitmap of the selected level
    private void setIconDrawable(NotificationCompat.Builder builder, int resId, int level) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The cast requires the resource to be a level-list. Setting the level picks the entry
            // whose bitmap becomes the icon, and a non-bitmap entry falls back to the resource
            // plus level.
            LevelListDrawable ldrawable = (LevelListDrawable) getDrawable(resId);
            ldrawable.setLevel(level);
            Drawable drawable = ldrawable.getCurrent();
            if (drawable instanceof BitmapDrawable) {
                builder.setSmallIcon(IconCompat.createWithBitmap(((BitmapDrawable) drawable).getBitmap()));
            } else {
                builder.setSmallIcon(resId, level);
            }
        } else {
            builder.setSmallIcon(resId, level);
        }
    }

}
