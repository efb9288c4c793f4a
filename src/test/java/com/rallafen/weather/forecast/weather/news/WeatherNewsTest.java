/*
 * Tests the daily weather news under Robolectric. Subscribing through NewsSubscriber is expected
 * to start ScreenSer and schedule an alarm; sending that alarm leads to FetchInfoServ, which shows
 * an AlertDialog with the saved place and its current weather, and unsubscribing cancels the alarm
 * and stops ScreenSer. Every test uses Paris, saved in setUp. Weather either comes from a real
 * fetch answered by StandInServer or is written straight into the cache under "48.8566,2.3522",
 * which cachedWeather reads back through WeatherUtils.getLocationKey. The last test drives the
 * DateNewsScreen card and its two buttons.
 */
package com.rallafen.weather.forecast.weather.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.rallafen.weather.forecast.weather.BasApp;
import com.rallafen.weather.forecast.weather.HomeScreen;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.Location.Geometry;
import com.rallafen.weather.forecast.weather.models.Location.Location;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.realtimeforecast.weather.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import standin.StandInServer;

/** The daily weather news, from the subscription to the card and the dialog. */
@RunWith(RobolectricTestRunner.class)
public class WeatherNewsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system AlarmManager, set in setUp; tests read the alarm NewsSubscriber
     * schedules from it and check that the alarm is gone after unsubscribing.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // Started before every test, because the first test's FetchInfoServ fetches weather that
        // its assertions then read from the cache.
        StandInServer.start();
        Address paris = new Address();
        paris.setFormatted_address("Paris, France");
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        // Paris becomes the app's place; its coordinates must give the same cache key that the
        // tests write and cachedWeather reads.
        Preference.addDataBase(app, paris);
        ShadowSettings.setCanDrawOverlays(true);
        // No screen of the app is in front (a test before this one may leave one resumed).
        BasApp.activityPaused();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Reads the weather cached for Paris under the key WeatherUtils derives from its coordinates,
     * so expected values follow whatever the fetch or the test stored.
     */
    private WeatherEntity cachedWeather() {
        return ApplicationModules.getInstants().getWeatherData(app, WeatherUtils.getLocationKey(48.8566, 2.3522));
    }

    @Test
    public void subscribingSchedulesTheNewsWhoseDialogShowsThePlacesWeatherAndUnsubscribingCancelsIt() throws Exception {
        // One call is expected both to start ScreenSer and to leave one scheduled alarm.
        NewsSubscriber.subscribe(app);
        assertEquals(ScreenSer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();

        // Sending the alarm's PendingIntent and idling the main looper should leave FetchInfoServ
        // as the next started service.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals(FetchInfoServ.class.getName(), fetch.getComponent().getClassName());
        // Creating the service starts its fetch; the reply is delivered on the main looper, so the
        // loop idles it in 20 ms steps until a dialog appears or 10 s pass.
        Robolectric.buildService(FetchInfoServ.class, fetch).create();
        long end = System.currentTimeMillis() + 10000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows Celsius rounded from the cached Fahrenheit value, e.g. 71.6 °F is 22.0
        // °C, which rounds to 22.
        long celsius = Math.round(WeatherUtils.fahrenheitToCelsius(cachedWeather().getCurrently().getTemperature()));
        assertEquals("Paris, France", shadowOf(dialog).getTitle().toString());
        assertEquals(celsius + "°C, " + cachedWeather().getCurrently().getSummary(), shadowOf(dialog).getMessage().toString());

        // Turning the subscription off is expected both to cancel the alarm and to stop ScreenSer.
        NewsSubscriber.setSubscribed(app, false);
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(ScreenSer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aNewsWithin15MinutesOfTheFetchShowsTheCacheAndKeepsItsFetchTime() {
        // The cache was written 10 minutes ago, inside the 15-minute window. Creating
        // FetchInfoServ should therefore show it at once, with no fetch and no looping, and keep
        // its updated time; 71.6 °F gives "22°C".
        WeatherEntity weather = com.rallafen.weather.forecast.weather.utils.JsonParser.fromJson("{\"currently\":{\"temperature\":71.6,\"summary\":\"Clear\"}}", WeatherEntity.class);
        long fetched = System.currentTimeMillis() - 10 * 60 * 1000L;
        weather.setUpdatedTime(fetched);
        ApplicationModules.getInstants().saveWeatherData(app, "48.8566,2.3522", weather);
        Robolectric.buildService(FetchInfoServ.class).create();
        assertEquals("22°C, Clear", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(fetched, cachedWeather().getUpdatedTime());
    }

    @Test
    public void theCardShowsThePlacesWeatherAndItsButtonsCloseItOrOpenTheApp() {
        // The fixture carries the current, daily and timezone fields the card reads; its current
        // temperature of 71.6 °F should show as "22".
        WeatherEntity weather = com.rallafen.weather.forecast.weather.utils.JsonParser.fromJson("{\"currently\":{\"temperature\":71.6,\"summary\":\"Clear\",\"icon\":\"clear-day\",\"windSpeed\":5,\"windBearing\":90},"
                + "\"daily\":{\"data\":[{\"temperatureMin\":60.8,\"temperatureMax\":80.6}]},\"timezone\":\"Europe/Paris\",\"offset\":\"1\"}", WeatherEntity.class);
        ApplicationModules.getInstants().saveWeatherData(app, "48.8566,2.3522", weather);

        DateNewsScreen card = Robolectric.buildActivity(DateNewsScreen.class).setup().get();
        assertEquals("22", card.tvTemperature.getText().toString());
        assertEquals("Clear", card.tvSummary.getText().toString());
        assertEquals("Paris, France", card.tvAddressName.getText().toString());
        // "Got it" only closes the card.
        card.inflatedView.findViewById(R.id.rtimebtn_got_it).performClick();
        assertTrue(card.isFinishing());

        // A new card is built because the first one is finishing; "More details" should open
        // HomeScreen and then close the card.
        card = Robolectric.buildActivity(DateNewsScreen.class).setup().get();
        card.inflatedView.findViewById(R.id.rtimebtn_more_details).performClick();
        assertEquals(HomeScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(card.isFinishing());
        shadowOf(Looper.getMainLooper()).idle(); // lets ButterKnife take clicks again (its debounce is static)
    }
}
