/*
 * Tests two weather notifications under Robolectric: the ongoing one NotiSrv posts under id 1122
 * and the daily one TimerSrv posts under id 1100, both for Paris saved in setUp with weather
 * fetched from StandInServer. Services are built by Robolectric and their onHandleIntent called
 * directly. runWhileLooping runs a job on another thread while this thread idles the main looper,
 * so replies delivered there arrive. Assertions compare the shown Celsius value with the one
 * rounded from the cached Fahrenheit temperature. They also check that the close button turns the
 * ongoing notification off, and that the daily one posts only at its hour and once.
 */
package com.rallafen.weather.forecast.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.Location.Geometry;
import com.rallafen.weather.forecast.weather.models.Location.Location;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.utils.NotificationUtils;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.realtimeforecast.weather.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import standin.StandInServer;

/** The ongoing weather notification (NotiSrv) and the daily one (TimerSrv). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        Address paris = new Address();
        paris.setFormatted_address("Paris, France");
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.addDataBase(app, paris);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the job on a worker thread, as the IntentService does, while the main thread delivers the replies. */
    static void runWhileLooping(Runnable job, java.util.function.BooleanSupplier done) throws InterruptedException {
        // The loop ends once the worker has ended and done holds, or after 15 s. A timeout returns
        // without failing, so the assertions after the call report it. With an empty job the
        // worker ends at once and only done is waited on.
        Thread worker = new Thread(job);
        worker.start();
        long end = System.currentTimeMillis() + 15000;
        while ((worker.isAlive() || !done.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private WeatherEntity cachedWeather() {
        return ApplicationModules.getInstants().getWeatherData(app, WeatherUtils.getLocationKey(48.8566, 2.3522));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void ongoingToggleOnPostsThePlacesWeatherAndCloseTurnsItOff() throws Exception {
        // The preference is switched on first; showOngoingNotification is then expected to start
        // NotiSrv.
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        NotificationUtils.showOngoingNotification(app);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NotiSrv.class.getName(), start.getComponent().getClassName());
        NotiSrv service = Robolectric.buildService(NotiSrv.class, start).create().get();
        // onHandleIntent runs off the main thread, so the fetch reply can be delivered while this
        // thread idles the looper; the wait ends once Paris's weather is cached.
        runWhileLooping(() -> service.onHandleIntent(start), () -> cachedWeather() != null);

        Notification posted = shadowOf(notifications).getNotification(1122);
        // bigContentView is a RemoteViews; applying it inflates real views whose texts and close
        // button can be checked.
        View big = posted.bigContentView.apply(app, null);
        long celsius = Math.round(WeatherUtils.fahrenheitToCelsius(cachedWeather().getCurrently().getTemperature()));
        assertEquals("Paris, France", text(big, R.id.rtimetv_address_second));
        assertEquals(celsius + "°C", text(big, R.id.rtimetv_temperature));

        // The click is expected to start NotiSrv with the close extra; the test passes that intent
        // to onHandleIntent itself.
        big.findViewById(R.id.rtimeiv_close).performClick();
        Intent close = shadowOf(app).getNextStartedService();
        assertTrue(close.hasExtra("PARAM_ACTION_CLOSE_NOTIFICATION"));
        service.onHandleIntent(close);
        assertNull(shadowOf(notifications).getNotification(1122));
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        // Index 0, since no other broadcast is expected before the close.
        assertEquals("com.realtimeforecast.weather.close.notification", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void dailyNotificationIsPostedAtTheScheduledHourOnly() throws Exception {
        NotificationUtils.enableDailyNotification(app);
        // Enabling should schedule one alarm whose PendingIntent targets TimerSrv and carries
        // DAILY_NOTIFICATION_HOUR.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent scheduled = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(TimerSrv.class.getName(), scheduled.getComponent().getClassName());
        assertEquals(NotificationUtils.DAILY_NOTIFICATION_HOUR, scheduled.getIntExtra("HOUR_OF_DAY", -1));

        // (hour + 1) % 24 is always a different hour, e.g. 23 gives 0, so the first call is off
        // the hour and must post nothing.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        TimerSrv service = Robolectric.buildService(TimerSrv.class).create().get();
        service.onHandleIntent(new Intent(scheduled).putExtra("HOUR_OF_DAY", (hour + 1) % 24));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(1100));

        // With the hour equal to now, TimerSrv should fetch and post; the empty job lets
        // runWhileLooping idle until id 1100 appears.
        service.onHandleIntent(new Intent(scheduled).putExtra("HOUR_OF_DAY", hour));
        runWhileLooping(() -> { }, () -> shadowOf(notifications).getNotification(1100) != null);
        Notification posted = shadowOf(notifications).getNotification(1100);
        long celsius = Math.round(WeatherUtils.fahrenheitToCelsius(cachedWeather().getCurrently().getTemperature()));
        assertEquals("Paris, France", shadowOf(posted).getContentTitle().toString());
        // Only the start of the text is checked: the rounded Celsius value followed by " (".
        assertTrue(shadowOf(posted).getContentText().toString().startsWith(celsius + "°C ("));

        // Cancelling clears the posted notification, so a second post in the same hour would be
        // visible; none is expected.
        notifications.cancelAll();
        service.onHandleIntent(new Intent(scheduled).putExtra("HOUR_OF_DAY", hour));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("once a day", shadowOf(notifications).getNotification(1100));
    }
}
