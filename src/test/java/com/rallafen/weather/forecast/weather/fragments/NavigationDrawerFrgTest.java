/*
 * Exercises the drawer menu on a running HomeScreen. Each test clicks a row or toggle in
 * HomeScreen.drawerFragment's view, then checks what followed: a stored preference, the text on
 * the first place's page, a started service or activity, a scheduled alarm or a dialog. Setup
 * starts StandInServer, saves two places and starts the home screen with helpers shared from
 * HomeScreenTest, so the first place's page exists for the checks. The click helper idles the main
 * looper after each click, so posted work has run before anything is asserted.
 */
package com.rallafen.weather.forecast.weather.fragments;

import static com.rallafen.weather.forecast.weather.HomeScreenTest.page;
import static com.rallafen.weather.forecast.weather.HomeScreenTest.savePlaces;
import static com.rallafen.weather.forecast.weather.HomeScreenTest.startHome;
import static com.rallafen.weather.forecast.weather.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.rallafen.weather.forecast.weather.HomeScreen;
import com.rallafen.weather.forecast.weather.activities.AddLocaScreen;
import com.rallafen.weather.forecast.weather.custom.UnitSettingsDialog;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.news.NewsSubscriber;
import com.rallafen.weather.forecast.weather.radar.MapScreen;
import com.rallafen.weather.forecast.weather.service.LockScrSrv;
import com.rallafen.weather.forecast.weather.service.NotiSrv;
import com.rallafen.weather.forecast.weather.utils.BackgroundResolver;
import com.rallafen.weather.forecast.weather.widget_guide.WidgetHelpScreen;
import com.realtimeforecast.weather.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import standin.StandInServer;

/** The drawer's setting toggles and menu rows, on the running home screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFrgTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private HomeScreen home;

    @Before
    public void startHomeWithTwoPlaces() throws Exception {
        StandInServer.start();
        savePlaces(app);
        home = startHome(new Intent(app, HomeScreen.class));
    }

    private void click(int id) {
        HomeScreen.drawerFragment.getView().findViewById(id).performClick();
        // Idling runs whatever the click posted to the main thread, so the assertions see its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fahrenheitShowsFahrenheitOnThePage() {
        click(R.id.rtimetgTemperature);
        // The setting is stored as the string "true" rather than a boolean, and page 1, the first
        // place, redraws its temperature in °F.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertTrue(text(page(home, 1).getView(), R.id.rtimetv_temperature).endsWith("°F"));
    }

    @Test
    public void twelveHourTimeChangesThePagesTime() {
        click(R.id.rtimetg_time_format_menu);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", app));
        // In 12-hour format the time shows two-digit hours and minutes followed by AM or PM.
        assertTrue(text(page(home, 1).getView(), R.id.rtimetv_time).matches("\\d\\d:\\d\\d [AP]M"));
    }

    @Test
    public void theOngoingNotificationStartsAndGoes() {
        click(R.id.rtimetg_notifi_ongoing);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        // Turning the ongoing notification on stores true and starts NotiSrv.
        assertEquals(NotiSrv.class.getName(), shadowOf(home.getApplication()).getNextStartedService().getComponent().getClassName());

        click(R.id.rtimetg_notifi_ongoing);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        // Turning it off stores false and leaves no scheduled alarm.
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void theDailyNotificationIsScheduledAndCancelled() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        click(R.id.rtimetg_alarm);
        // KEY_NOTIFICATION holds the string "true" or "false", and an alarm exists only while it
        // is on.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", app));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        click(R.id.rtimetg_alarm);
        assertEquals("false", PreferenceHelper.getStringKey("KEY_NOTIFICATION", app));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void weatherNewsIsSubscribedAndUnsubscribedAfterTheConfirmation() {
        click(R.id.rtimetg_daily_weather_news);
        assertTrue(NewsSubscriber.isSubscribed(app));

        // The second click does not unsubscribe at once. It opens a confirmation dialog, and the
        // subscription ends only after that dialog's negative button is clicked.
        click(R.id.rtimetg_daily_weather_news);
        assertTrue(NewsSubscriber.isSubscribed(app));
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NewsSubscriber.isSubscribed(app));
    }

    @Test
    public void theLockScreenStartsWithTheOverlayPermissionAndAsksForItWithout() {
        click(R.id.rtimetg_lock_screen);
        // Without the overlay permission, the toggle opens the system overlay settings for a
        // result and leaves KEY_LOCK_SCREEN off.
        Intent ask = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));

        // A second click comes first, still without the permission. Then the permission is
        // granted, and the third click turns the lock screen on and starts LockScrSrv.
        click(R.id.rtimetg_lock_screen);
        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.rtimetg_lock_screen);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(LockScrSrv.class.getName(), shadowOf(home.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void thePlainBackgroundToggleStopsTheBackgroundFollowingTheWeather() {
        ImageView background = home.findViewById(R.id.rtimeivHome);
        click(R.id.rtimetg_hide_bg);
        // The third argument is the default, so the setting reads as true until the toggle stores
        // false.
        assertFalse(PreferenceHelper.getBooleanSPR("key_auto_change_bg", app, true));
        // With automatic backgrounds off, the home image is the nobg drawable.
        assertEquals(R.drawable.nobg, shadowOf(background.getDrawable()).getCreatedFromResId());

        click(R.id.rtimetg_hide_bg);
        assertTrue(PreferenceHelper.getBooleanSPR("key_auto_change_bg", app, true));
        // Once the toggle is back on, the background is the drawable BackgroundResolver picks for
        // the first place's current weather icon.
        String icon = page(home, 1).getWeather().getCurrently().getIcon();
        assertEquals(BackgroundResolver.getBackground(icon), shadowOf(background.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theScreenRowsOpenTheirScreens() {
        click(R.id.rtimellLocation);
        // The location and radar rows start their screens for a result, while the widget row
        // starts its screen plainly.
        assertEquals(AddLocaScreen.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        click(R.id.rtimellWeatherRadar);
        assertEquals(MapScreen.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        click(R.id.rtimell_weather_widgets);
        assertEquals(WidgetHelpScreen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theShareRateAndMoreAppsRowsOpenTheirIntents() {
        click(R.id.rtimellShare);
        Intent share = shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Sharing wraps a SEND intent in a chooser; the inner intent is read from the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        click(R.id.rtimellRate);
        // The rate row opens a market details URI built from the app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(home.getApplication()).getNextStartedActivity().getDataString());
        click(R.id.rtimellMoreApp);
        assertEquals(Intent.ACTION_VIEW, shadowOf(home.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void theFeedbackAndReportRowsWriteAMail() {
        // Both rows compose a SENDTO mail, and each subject ends with the same 88.06 suffix.
        for (int row : new int[]{R.id.rtimellfeedback, R.id.rtimell_report_problem}) {
            click(row);
            Intent mail = shadowOf(home.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("88.06"));
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyUnitOfTheUnitDialogCanBePickedOnANarrowScreen() {
        // Each pass opens the unit dialog anew and picks one wind unit: kn first, then ft/s.
        for (String unit : new String[]{"kn", "ft/s"}) {
            click(R.id.rtimell_unit_settings);
            // Advances the main clock 600 ms so delayed work that shows the dialog has run before
            // the dialog is looked up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertTrue(home.getSupportFragmentManager().findFragmentByTag("dialog") instanceof UnitSettingsDialog);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            View content = dialog.getWindow().getDecorView();
            RadioButton picked = null;
            // Every radio button must be fully on screen: its visible rectangle is as wide as the
            // button itself, and the button's label serves as the failure message.
            for (View button : content.getTouchables()) {
                if (button instanceof RadioButton) {
                    Rect shown = new Rect();
                    assertTrue(button.getGlobalVisibleRect(shown));
                    assertEquals(((RadioButton) button).getText().toString(), button.getWidth(), shown.width());
                    // The chosen button is the one whose label ends with the unit in brackets,
                    // such as "(kn)".
                    if (((RadioButton) button).getText().toString().endsWith("(" + unit + ")"))
                        picked = (RadioButton) button;
                }
            }
            picked.performClick();
            // The positive button applies the choice, and page 1's wind text then ends with a
            // space and the picked unit.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(text(page(home, 1).getView(), R.id.rtimetv_wind).endsWith(" " + unit));
        }
    }
}
