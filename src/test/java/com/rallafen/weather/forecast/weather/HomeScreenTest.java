/*
 * Robolectric tests of the first-run settings screen, ConfigScreen, and of the home screen. The
 * static helpers savePlaces, startHome, page and text are also used by other test classes to reach
 * a home screen showing saved places. startHome runs the activity, lets the splash delay pass, and
 * waits with ReplyWaiter until page 1 has weather, so page assertions come after that wait. Tests
 * cover saving first-run choices, a remembered start from a widget, the exit and offline dialogs,
 * the lock button, a malformed IP lookup reply, and the location permission request.
 */
package com.rallafen.weather.forecast.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rallafen.weather.forecast.weather.activities.ConfigScreen;
import com.rallafen.weather.forecast.weather.adapter.WeatherPagerAdapter;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.fragments.WeatherFragment;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.Location.Geometry;
import com.rallafen.weather.forecast.weather.models.Location.Location;
import com.rallafen.weather.forecast.weather.network.LocationSource;
import com.rallafen.weather.forecast.weather.network.ReplyWaiter;
import com.rallafen.weather.forecast.weather.service.LckScrn;
import com.rallafen.weather.forecast.weather.service.LockScrSrv;
import com.rallafen.weather.forecast.weather.service.NotiSrv;
import com.realtimeforecast.weather.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import standin.StandInServer;

/** The first-run settings and the home screen, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Started before each test; the ReplyWaiter waits on weather and place lookups depend on
        // its replies.
        StandInServer.start();
    }

    /** A finished first run with Paris and London saved (current location off). */
    public static void savePlaces(Context context) {
        // Saved as Paris then London; the tests expect Paris on page 1 of the home pager.
        Preference.addDataBase(context, place("Paris", 48.8566, 2.3522));
        Preference.addDataBase(context, place("London", 51.5074, -0.1278));
        // KEY_REMEMBER set to "true" marks the first run as done, so ConfigScreen forwards
        // straight to the home screen.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
    }

    private static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        // Only the name and coordinates are set; the other Address fields keep their defaults.
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** Runs the home screen past its splash until page 1 shows the server's weather. */
    public static HomeScreen startHome(Intent intent) {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, intent).setup().get();
        // Advances the main looper's clock by five seconds so that delayed posts, such as the
        // splash's, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Page 1 rather than 0 holds the first place because the pager wraps round; the condition
        // checks for a null page before reading its weather.
        ReplyWaiter.idleUntil(() -> page(home, 1) != null && page(home, 1).getWeather() != null);
        return home;
    }

    public static WeatherFragment page(HomeScreen home, int item) {
        WeatherPagerAdapter adapter = (WeatherPagerAdapter) ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.rtimepager)).getAdapter();
        // Null until the pager has an adapter, which is why startHome's condition checks the page
        // before its weather.
        return adapter == null ? null : adapter.pageAt(item);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void doneSavesTheSettingsAndOpensHomeOnTheFirstPlacesWeather() {
        // Nothing is saved yet, so this is a first run.
        ConfigScreen config = Robolectric.buildActivity(ConfigScreen.class).setup().get();
        // The IP lookup places this machine in New York: °F is preselected.
        ReplyWaiter.idleUntil(() -> ((android.widget.ToggleButton) config.findViewById(R.id.rtimetgTemperature_setting)).isChecked());
        // With the overlay permission already granted, the lock toggle can turn on without sending
        // the user to system settings, unlike the refused case below.
        ShadowSettings.setCanDrawOverlays(true);
        // Each listed toggle is clicked once, switching it on.
        for (int toggle : FEATURE_TOGGLES) config.findViewById(toggle).performClick();
        config.findViewById(R.id.rtimetvDone).performClick();

        // Done stores some keys as strings and others as booleans, hence the two getters. Current
        // location comes out on even though no toggle for it was clicked.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", app));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", app));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", app));
        assertTrue(config.isFinishing());
        Intent next = shadowOf(config).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());

        // startHome waits for page 1's weather, and that page holds the place from the IP lookup,
        // New York.
        HomeScreen home = startHome(next);
        WeatherFragment first = page(home, 1);
        assertEquals("New York,United States", first.getAddress().getFormatted_address());
        assertEquals("New York,United States", text(home, R.id.rtimetvTitle));
        // The °F preselected from the lookup carries through to the temperature text.
        assertTrue(text(first.getView(), R.id.rtimetv_temperature).endsWith("°F"));
        assertEquals(View.GONE, home.findViewById(R.id.rtimerl_splash).getVisibility());

        // The three features chosen on the first run are on: the drawer shows them, the daily
        // alarm is set, the ongoing notification shows the first place and screen-on the lock screen.
        for (int toggle : new int[]{R.id.rtimetg_lock_screen, R.id.rtimetg_alarm, R.id.rtimetg_notifi_ongoing})
            assertTrue(((CompoundButton) HomeScreen.drawerFragment.getView().findViewById(toggle)).isChecked());
        // The daily alarm appears as a scheduled alarm in the shadow AlarmManager.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // Robolectric only records started services, so NotiSrv is built and run by hand from the
        // intent the app started it with.
        Robolectric.buildService(NotiSrv.class, startedService(NotiSrv.class)).create().startCommand(0, 1);
        ReplyWaiter.idleUntil(() -> {
            // 1122 is the id the ongoing notification is posted under. The wait ends once its
            // expanded view shows the place.
            Notification ongoing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1122);
            return ongoing != null && text(ongoing.bigContentView.apply(app, null), R.id.rtimetv_address_second).equals("New York,United States");
        });
        assertLockScreenOnScreenOn();

        // Closed and opened again, the home screen keeps the lock screen running.
        home.finish();
        startHome(new Intent(app, HomeScreen.class));
        assertLockScreenOnScreenOn();
    }

    /**
     * The first-run toggles for the lock screen, the notification and the ongoing notification.
     */
    private static final int[] FEATURE_TOGGLES = {R.id.rtimetgLock_settings, R.id.rtimetgNotifi_settings, R.id.rtimetg_notifi_second_settings};

    /**
     * Returns the last recorded start of the given service class, and fails the test when there is
     * none.
     */
    private Intent startedService(Class<?> service) {
        Intent found = null;
        for (Intent started : shadowOf((android.app.Application) app).getAllStartedServices())
            if (started.getComponent().getClassName().equals(service.getName())) found = started;
        assertNotNull(found);
        return found;
    }

    /**
     * Checks that no service was stopped, builds LockScrSrv from its started intent, and expects a
     * screen-on broadcast to start LckScrn. Destroying the watcher and clearing the recorded
     * starts lets the same check run again later in the test.
     */
    private void assertLockScreenOnScreenOn() {
        assertNull(shadowOf((android.app.Application) app).getNextStoppedService());
        LockScrSrv watcher = Robolectric.buildService(LockScrSrv.class, startedService(LockScrSrv.class)).create().get();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling delivers the broadcast to the watcher's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        startedService(LckScrn.class);
        watcher.onDestroy();
        shadowOf((android.app.Application) app).clearStartedServices();
    }

    @Test
    public void aLockToggleWhosePermissionIsRefusedGoesBackOffAndStoresNothingOn() {
        ConfigScreen config = Robolectric.buildActivity(ConfigScreen.class).setup().get();
        // Without the overlay permission, clicking the lock toggle opens the overlay-permission
        // settings for a result.
        config.findViewById(R.id.rtimetgLock_settings).performClick();
        Intent ask = shadowOf(config).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());

        // A cancelled result plays the user refusing.
        shadowOf(config).receiveResult(ask, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(((CompoundButton) config.findViewById(R.id.rtimetgLock_settings)).isChecked());
        config.findViewById(R.id.rtimetvDone).performClick();
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
    }

    private static String text(HomeScreen home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void aRememberedStartGoesStraightToHomeWithTheWidgetsPlace() {
        // Marks the first run done before ConfigScreen starts.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        // A start from a widget that names London.
        Intent fromWidget = new Intent(app, ConfigScreen.class).putExtra("KEY_LOCATION_WIDGET", "London");
        ConfigScreen config = Robolectric.buildActivity(ConfigScreen.class, fromWidget).setup().get();

        assertTrue(config.isFinishing());
        Intent next = shadowOf(config).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
        // ConfigScreen passes the widget's place on and flags the start as coming from a widget.
        assertEquals("London", next.getStringExtra("KEY_LOCATION_WIDGET"));
        assertTrue(next.getBooleanExtra("KEY_HAS_WIDGET", false));
    }

    @Test
    public void backOpensTheExitDialogAndYesFinishes() {
        savePlaces(app);
        HomeScreen home = startHome(new Intent(app, HomeScreen.class));
        home.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The exit dialog carries the ads container.
        assertNotNull(exit.findViewById(R.id.rtimell_ads_container_exit));

        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs 200 ms of looper time, so a finish posted with a short delay has happened before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(home.isFinishing());
    }

    @Test
    public void offlineTheNetworkDialogShows() {
        savePlaces(app);
        // Current location is on and there is no active network info, so the home screen shows the
        // network dialog at start.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(HomeScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.rtimenetwork_not_found),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void theLockButtonShowsTheStoredLockAndTurnsItOffAfterTheDialog() {
        savePlaces(app);
        // The lock stored as on makes the home screen show the locked icon.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        HomeScreen home = startHome(new Intent(app, HomeScreen.class));
        android.widget.ImageView icon = home.findViewById(R.id.rtimeiv_lock_home);
        assertEquals(R.drawable.ic_lock_home, shadowOf(icon.getDrawable()).getCreatedFromResId());

        home.findViewById(R.id.rtimell_lock_home).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog's yes, idling lets the stored flag and the icon update before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(R.drawable.ic_unlock_home, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anUnreadableIpLookupReplyLeavesTheHomeScreenRunning() {
        savePlaces(app);
        HomeScreen home = startHome(new Intent(app, HomeScreen.class));
        // Runs async tasks at once on the calling thread, so the reply's handling finishes before
        // the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The reply is cut-off JSON. Page 1 still shows Paris afterwards.
        home.onLocationSuccess(LocationSource.CURRENT_LOCATION_IP, "{\"country_code\": [", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paris", page(home, 1).getAddress().getFormatted_address());
    }

    @Test
    public void theLocationButtonAsksForTheRefusedPermission() {
        savePlaces(app);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // Keeps the previous request so the check can tell that the click made a new one.
        Object before = shadowOf(home).getLastRequestedPermission();
        home.findViewById(R.id.rtimeivLocation).performClick();
        assertNotSame(before, shadowOf(home).getLastRequestedPermission());
        // 1004 is the request code the location button asks with.
        assertEquals(1004, shadowOf(home).getLastRequestedPermission().requestCode);
    }
}
