/*
 * Tests the weather lock screen under Robolectric, with KEY_LOCK_SCREEN switched on and Paris's
 * weather cached in setUp. screenOn sends the screen-on broadcast while LockScrSrv runs, builds
 * LckScrn from the service it started, and takes the window it added from the WindowManager
 * shadow, laid out at 480 by 800. The tests cover turning the feature off from that window,
 * dismissing it with a swipe, and how LckScrn handles a missing overlay permission: it asks for
 * the permission on the first start and turns the feature off on the second.
 */
package com.rallafen.weather.forecast.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.Location.Geometry;
import com.rallafen.weather.forecast.weather.models.Location.Location;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.utils.JsonParser;
import com.realtimeforecast.weather.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** The weather lock screen, from the screen coming on to its buttons. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Address paris = new Address();
        paris.setFormatted_address("Paris, France");
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.addDataBase(app, paris);
        // Only the current fields are given; 71.6 °F is expected to show as "22°C".
        WeatherEntity weather = JsonParser.fromJson("{\"currently\":{\"temperature\":71.6,\"summary\":\"Clear\",\"icon\":\"clear-day\"}}", WeatherEntity.class);
        ApplicationModules.getInstants().saveWeatherData(app, "48.8566,2.3522", weather);
        // The feature starts on in every test, so the tests can observe it being switched off.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
    }

    /**
     * Views added to the WindowManager, in order of adding; screenOn takes the last one as the
     * lock screen.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The screen coming on while LockScrSrv runs: the lock screen's window, laid out. */
    private View screenOn() {
        ShadowSettings.setCanDrawOverlays(true);
        // The broadcast is expected to reach the receiver of the LockScrSrv that each test creates
        // first. Idling delivers it, and LckScrn is then created with the service intent that
        // resulted.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(LckScrn.class, shadowOf(app).getNextStartedService()).create();
        View screen = windows().get(windows().size() - 1);
        // Measured and laid out at a fixed 480 by 800 so its views have sizes before they are
        // clicked or swiped.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        return screen;
    }

    @Test
    public void screenOnShowsThePlacesWeatherAndDoneWithTheFeatureOffClosesIt() {
        LockScrSrv watcher = Robolectric.buildService(LockScrSrv.class).create().get();
        View screen = screenOn();
        assertEquals("Paris, France", ((TextView) screen.findViewById(R.id.rtimetv_lock_address)).getText().toString());
        assertEquals("22°C", ((TextView) screen.findViewById(R.id.rtimetv_lock_temperature)).getText().toString());

        // The switch is clicked before Done, so Done runs with the feature off. It should remove
        // the window, clear KEY_LOCK_SCREEN, send the unlock broadcast and stop LockScrSrv.
        screen.findViewById(R.id.rtimesw_lock_screen).performClick();
        screen.findViewById(R.id.rtimetvDoneLock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(windows().contains(screen));
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        // Index 1, because the screen-on broadcast sent by screenOn is recorded first.
        assertEquals("com.realtimeforecast.weather.unlock", shadowOf(app).getBroadcastIntents().get(1).getAction());
        assertTrue(shadowOf(watcher).isStoppedBySelf());
    }

    @Test
    public void aFinishedSwipeDismissesTheLockScreen() {
        Robolectric.buildService(LockScrSrv.class).create();
        View screen = screenOn();
        ((SwipeLayout) screen.findViewById(R.id.rtimeview_main_lock_screen)).open(false);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void withoutThePermissionTheFirstStartAsksForItAndTheSecondTurnsTheFeatureOff() {
        // Without the overlay permission, the first creation should only open the permission
        // settings and leave the feature on.
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildService(LckScrn.class).create();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));

        Robolectric.buildService(LckScrn.class).create();
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        // Index 0, because this test sends no screen-on broadcast before the unlock one.
        assertEquals("com.realtimeforecast.weather.unlock", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(windows().isEmpty());
    }
}
