/*
 * Places each kind of home-screen widget in Robolectric's widget host and checks what it draws
 * from places and forecasts saved through the app's own storage. Most tests save places first and
 * then create a widget, which runs the provider's update. The main looper is idled after each step
 * so posted drawing completes, and setUp makes background tasks run inline on the thread that
 * starts them. Helpers read text from or click views inside the host's inflated widget, ask list
 * services for their row counts, and lay a widget out at its declared minimum size to check that
 * its key texts fit.
 */
package com.rallafen.weather.forecast.weather.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextClock;
import android.widget.TextView;

import com.rallafen.weather.forecast.weather.activities.ConfigScreen;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.Location.Geometry;
import com.rallafen.weather.forecast.weather.models.Location.Location;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.network.ReplyWaiter;
import com.rallafen.weather.forecast.weather.service.WidgetSrv;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.widgets.hourly.WidgetHourlySrv;
import com.rallafen.weather.forecast.weather.widgets.hourly.WidgetProvider_5x4;
import com.rallafen.weather.forecast.weather.widgets.transparent.WidgetTransparentDailySrv;
import com.rallafen.weather.forecast.weather.widgets.transparent.WidgetTransparentProvider_4x1;
import com.rallafen.weather.forecast.weather.widgets.transparent.WidgetTransparentProvider_4x2;
import com.rallafen.weather.forecast.weather.widgets.transparent.WidgetTransparentProvider_5x3;
import com.realtimeforecast.weather.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The home-screen widgets, drawn by Robolectric's widget host from the cached forecast. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * The cache key for Paris is its latitude and longitude joined by a comma, the same form
     * savePlaces passes to saveWeatherData.
     */
    private static final String PARIS_KEY = "48.8566,2.3522";
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager host;

    @Before
    public void setUp() {
        // Background tasks run at once on the thread that starts them, so a widget's load is
        // finished by the time the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = shadowOf(AppWidgetManager.getInstance(app));
        // These static sets outlive a single test, so they are emptied to keep entries from
        // another test out of this one.
        WidgetHelper.loadingLocations.clear();
        WidgetHelper.failedAddressIds.clear();
        WidgetHelper.refreshingWidgetIds.clear();
    }

    /**
     * Builds an address record with its coordinates set; both the storage and WidgetSrv's work
     * intent take this form.
     */
    private static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** Saves Paris and London, with or without a forecast of 68 °F, humidity 0.55, UV 4, full moon. */
    private void savePlaces(boolean withWeather) {
        // Paris is saved first, and the widgets show it by default. The next button moves on to
        // London.
        Preference.addDataBase(app, place("Paris", 48.8566, 2.3522));
        Preference.addDataBase(app, place("London", 51.5074, -0.1278));
        if (!withWeather) {
            return;
        }
        // Forecast times are in seconds since the epoch, so the milliseconds are divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        // The single hourly entry is one hour ahead and the single daily entry is at now, which
        // gives each list widget exactly one row.
        WeatherEntity weather = WeatherUtils.parseWeatherData("{timezone:'Europe/Paris',offset:'1',"
                + "currently:{summary:'Clear',icon:'clear-day',temperature:68.4,precipType:'rain',"
                + "precipProbability:'0.2',humidity:0.55,windSpeed:10,uvIndex:4},"
                + "hourly:{data:[{time:" + (now + 3600) + ",icon:'rain',temperature:60}]},"
                + "daily:{data:[{time:" + now + ",icon:'rain',temperatureMax:70,temperatureMin:50,moonPhase:'0.5'}]}}");
        weather.setUpdatedTime(System.currentTimeMillis());
        // Both places get the same forecast, each under its own coordinate key.
        ApplicationModules.getInstants().saveWeatherData(app, PARIS_KEY, weather);
        ApplicationModules.getInstants().saveWeatherData(app, "51.5074,-0.1278", weather);
    }

    /** Places a widget of the provider on the home screen and lets it draw. */
    private int widget(Class<? extends AppWidgetProvider> provider, int layout) {
        // Robolectric's host inflates the layout and calls the provider's update. Idling then runs
        // whatever that update posted to the main looper.
        int id = host.createWidget(provider, layout);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    private String text(int widget, int id) {
        return ((TextView) host.getViewFor(widget).findViewById(id)).getText().toString();
    }

    private void click(int widget, int id) {
        // Idling lets the work the click posts finish before the view is read again.
        host.getViewFor(widget).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows that the list service gives the widget host for this widget. */
    private static int rows(RemoteViewsService service, int widget) {
        // The factory receives the widget id the way the host passes it, in EXTRA_APPWIDGET_ID.
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        RemoteViewsService.RemoteViewsFactory rows = service.onGetViewFactory(intent);
        // getCount is read only after onDataSetChanged has loaded the rows, the same order the
        // host uses.
        rows.onDataSetChanged();
        return rows.getCount();
    }

    @Test
    public void widgetShowsThePlaceAndItsCachedWeather() {
        savePlaces(true);
        int widget = widget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        assertEquals("Paris", text(widget, R.id.rtimetv_widget_address_name));
        // With no unit setting saved, the temperature shows in Celsius: 68.4 °F becomes (68.4 −
        // 32) × 5 / 9 ≈ 20.2, shown as 20. Humidity 0.55 shows as 55%.
        assertEquals("20", text(widget, R.id.rtimetv_widget_temperature));
        assertEquals("C", text(widget, R.id.rtimetv_widget_temp_unit));
        assertEquals("55%", text(widget, R.id.rtimetv_widget_humidity));
    }

    @Test
    public void theTwelveHourSettingGivesTheClockAmPm() {
        savePlaces(true);
        // With the 12-hour setting on, the AM/PM clock gets the bare "a" pattern as its 24-hour
        // format, so it prints only the marker.
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", app);
        int widget = widget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        TextClock amPm = host.getViewFor(widget).findViewById(R.id.rtimetv_widget_hour_type);
        assertEquals("a", amPm.getFormat24Hour().toString());
    }

    @Test
    public void widgetWithoutWeatherFetchesItThroughWidgetSrvAndRedraws() throws Exception {
        // The server starts before any widget exists, because a widget placed without a cached
        // forecast already begins loading one.
        StandInServer.start();
        savePlaces(false);
        int widget = widget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        // "--" is shown while no forecast is cached, and Paris is recorded as loading.
        assertEquals("--", text(widget, R.id.rtimetv_widget_temperature));
        assertTrue(WidgetHelper.loadingLocations.contains(PARIS_KEY));

        // Refresh shows the animation view and schedules WidgetSrv with the JobScheduler.
        click(widget, R.id.rtimeiv_refresh_widget);
        assertEquals(View.VISIBLE, host.getViewFor(widget).findViewById(R.id.rtimeiv_refresh_widget_animation).getVisibility());
        assertEquals(WidgetSrv.class.getName(),
                app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getService().getClassName());
        // The job scheduler's part: WidgetSrv runs the work the refresh button enqueued.
        Intent work = new Intent().putExtra(WidgetHelper.ACTION_REFRESH, true)
                .putExtra("ADDRESS_ENTITY", place("Paris", 48.8566, 2.3522));
        Method onHandleWork = WidgetSrv.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(Robolectric.setupService(WidgetSrv.class), work);
        // Waits until the temperature no longer shows "--", which means the fetched forecast has
        // been drawn; it must then also be in the cache.
        ReplyWaiter.idleUntil(() -> !text(widget, R.id.rtimetv_widget_temperature).equals("--"));
        assertNotNull(ApplicationModules.getInstants().getWeatherData(app, PARIS_KEY));
        assertEquals("Paris", text(widget, R.id.rtimetv_widget_address_name));
    }

    @Test
    public void nextShowsTheSecondPlace() {
        savePlaces(true);
        int widget = widget(WidgetProvider_4x1.class, R.layout.view_widget_4x1);
        // Next moves from Paris, which was saved first, to London.
        click(widget, R.id.rtimeiv_next_widget);
        assertEquals("London", text(widget, R.id.rtimetv_widget_address_name));
    }

    @Test
    public void tappingTheWidgetOpensTheAppOnItsPlace() {
        savePlaces(true);
        int widget = widget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        click(widget, R.id.rtimerl_widget);
        Intent started = shadowOf(app).getNextStartedActivity();
        // Tapping the widget body opens ConfigScreen, with the shown place's name in
        // KEY_LOCATION_WIDGET.
        assertEquals(ConfigScreen.class.getName(), started.getComponent().getClassName());
        assertEquals("Paris", started.getStringExtra("KEY_LOCATION_WIDGET"));
    }

    @Test
    public void hourlyListOfThe5x4WidgetHasRows() {
        savePlaces(true);
        int widget = widget(WidgetProvider_5x4.class, R.layout.view_widget_5x4);
        // One row, coming from the forecast's single hourly entry.
        assertEquals(1, rows(Robolectric.setupService(WidgetHourlySrv.class), widget));
    }

    @Test
    public void backupAlarmRefreshesOnlyWidgetsNotDrawnFor15Minutes() {
        savePlaces(true);
        widget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        // Drops the broadcasts sent while the widget was being placed, so only the receiver's own
        // broadcasts are counted.
        shadowOf(app).clearBroadcastIntents();
        // Right after a draw, the backup receiver sends nothing.
        new BackupUpdateWidgetRecver().onReceive(app, new Intent());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // Moves the last-update stamp 16 × 60 × 1000 = 960000 ms into the past, after which the
        // next run broadcasts ACTION_REFRESH. commit writes synchronously, so the receiver sees
        // the new stamp at once.
        app.getSharedPreferences(WidgetHelper.PREFS, Context.MODE_PRIVATE).edit()
                .putLong("KEY_WIDGET_LAST_UPDATE", System.currentTimeMillis() - 16 * 60 * 1000).commit();
        new BackupUpdateWidgetRecver().onReceive(app, new Intent());
        assertEquals(WidgetHelper.ACTION_REFRESH, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void transparentWidgetShowsUvAndMoonPhase() {
        savePlaces(true);
        int widget = widget(WidgetTransparentProvider_4x2.class, R.layout.view_widget_transparent_4x2);
        assertEquals("Paris", text(widget, R.id.rtimetv_address_name));
        assertEquals("20", text(widget, R.id.rtimetv_temp));
        assertEquals("55%", text(widget, R.id.rtimetv_humidity));
        assertEquals("UV 4", text(widget, R.id.rtimetv_uv_index));
        ImageView moon = host.getViewFor(widget).findViewById(R.id.rtimeiv_moon_phases);
        // moonPhase 0.5 is drawn as the full moon. Robolectric's drawable shadow records which
        // resource the drawable was created from.
        assertEquals(R.drawable.ic_moon_full, shadowOf(moon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void transparentWidgetWithoutPlaceShowsLocationNotFound() {
        // No place is saved in this test.
        int widget = widget(WidgetTransparentProvider_4x2.class, R.layout.view_widget_transparent_4x2);
        assertEquals("Location not found", text(widget, R.id.rtimetv_address_name));
        // A one-row widget keeps its own layout, which has no humidity.
        int oneRow = widget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1);
        assertEquals("Location not found", text(oneRow, R.id.rtimetv_address_name));
        assertNull(host.getViewFor(oneRow).findViewById(R.id.rtimetv_humidity));
    }

    @Test
    public void oneUpdatePassDrawsEveryWidgetOfTheProvider() {
        // Both widgets are created before any place exists, so only the explicit update below can
        // give them a place.
        int first = widget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        int second = widget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        savePlaces(true);
        List<Runnable> loads = new ArrayList<>();
        // Background tasks are collected instead of run, so onUpdate handles both ids before
        // either load starts. The loads then run, and the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        new WidgetProvider_4x2().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{first, second});
        loads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paris", text(first, R.id.rtimetv_widget_address_name));
        assertEquals("Paris", text(second, R.id.rtimetv_widget_address_name));
    }

    @Test
    public void dailyListOfTheTransparent5x3WidgetHasRows() {
        savePlaces(true);
        int widget = widget(WidgetTransparentProvider_5x3.class, R.layout.view_widget_transparent_5x3);
        assertEquals(1, rows(Robolectric.setupService(WidgetTransparentDailySrv.class), widget));
    }

    /** Draws a widget of the provider and lays it out at the minimum size its widget info declares. */
    private View atMinimumSize(ActivityInfo receiver) throws Exception {
        // Reads the provider's appwidget-provider XML meta-data and skips ahead to the root
        // element's start tag, whose attributes hold the sizes and the layout.
        XmlResourceParser xml = receiver.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (xml.next() != XmlResourceParser.START_TAG) { }
        // Indexes 0, 1 and 2 of the result are the minimum width, the minimum height and the
        // initial layout.
        TypedArray info = app.getResources().obtainAttributes(xml, new int[]{android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout});
        // Loads the receiver class by name and creates a widget of it with its declared initial
        // layout.
        View root = host.getViewFor(widget(Class.forName(receiver.name).asSubclass(AppWidgetProvider.class), info.getResourceId(2, 0)));
        // Measures exactly at the declared minimum size, which getDimensionPixelSize has already
        // converted to pixels for the current density.
        root.measure(MeasureSpec.makeMeasureSpec(info.getDimensionPixelSize(0, 0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(info.getDimensionPixelSize(1, 0), MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        return root;
    }

    /** Asserts that each view is shown whole inside the widget, its text on one line at a readable size. */
    private static void assertWhole(View root, int... ids) {
        for (int id : ids) {
            TextView view = root.findViewById(id);
            String what = root.getResources().getResourceEntryName(id) + " \"" + view.getText() + "\"";
            int x = 0, y = 0;
            // Walks from the view up to the root, adding left and top offsets to get root
            // coordinates and checking that each view on the way is visible.
            for (View v = view; v != root; v = (View) v.getParent()) {
                assertEquals(what, View.VISIBLE, v.getVisibility());
                x += v.getLeft();
                y += v.getTop();
            }
            // The view must have a nonzero size and lie wholly within the root's bounds.
            assertTrue(what + " at " + x + "," + y + " " + view.getWidth() + "x" + view.getHeight() + " in " + root.getWidth() + "x" + root.getHeight(),
                    view.getWidth() > 0 && view.getHeight() > 0 && x >= 0 && y >= 0 && x + view.getWidth() <= root.getWidth() && y + view.getHeight() <= root.getHeight());
            // The text must be non-empty and on one line, at least 10 dp in size (10 × density px,
            // e.g. 20 px at density 2), and no taller than the view's height minus its padding.
            assertTrue(what + " in " + view.getLineCount() + " lines, " + view.getTextSize() + " px in " + view.getHeight() + " px", view.length() > 0
                    && view.getLineCount() == 1 && view.getTextSize() >= 10 * root.getResources().getDisplayMetrics().density
                    && view.getHeight() - view.getTotalPaddingTop() - view.getTotalPaddingBottom() >= view.getTextSize());
        }
    }

    /** Laid out at its declared minimum size with real font metrics, each widget shows its place and weather whole. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyWidgetShowsItsPlaceAndWeatherWholeAtItsMinimumSize() throws Exception {
        savePlaces(true);
        PackageManager pm = app.getPackageManager();
        int widgets = 0;
        // GET_META_DATA is what fills receiver.metaData; without it, no receiver would pass the
        // check below.
        for (ActivityInfo receiver : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA).receivers) {
            // Only receivers that declare appwidget-provider meta-data are counted as widgets.
            if (receiver.metaData != null && receiver.metaData.containsKey(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
                widgets++;
                // Transparent layouts use their own view ids.
                if (receiver.name.contains("Transparent")) {
                    assertWhole(atMinimumSize(receiver), R.id.rtimetv_address_name, R.id.rtimetv_temp, R.id.rtimetv_summary);
                } else {
                    assertWhole(atMinimumSize(receiver), R.id.rtimetv_widget_address_name, R.id.rtimetv_widget_temperature,
                            R.id.rtimetv_widget_temp_unit, R.id.rtimetv_widget_summary);
                }
            }
        }
        assertEquals(16, widgets);
        // The 4x2 widget is checked again with the 12-hour setting, where its date and buttons
        // must still fit.
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", app);
        assertWhole(atMinimumSize(pm.getReceiverInfo(new ComponentName(app, WidgetProvider_4x2.class), PackageManager.GET_META_DATA)),
                R.id.rtimetv_widget_date, R.id.rtimeiv_previous_widget, R.id.rtimeiv_refresh_widget, R.id.rtimeiv_next_widget);
    }
}
