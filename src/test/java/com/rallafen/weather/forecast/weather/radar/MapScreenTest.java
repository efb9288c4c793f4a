/*
 * Tests MapScreen, the radar screen, under Robolectric. Each test opens it for Paris through
 * openMap and checks the WebView's last loaded URL, the address and layer labels, the layer-menu
 * frame and the radar type stored through PreferenceHelper. Choosing a layer is expected to send a
 * JavaScript call to the page rather than load a new one. With no network, the menu button is
 * expected to show a toast and leave the menu closed.
 */
package com.rallafen.weather.forecast.weather.radar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.realtimeforecast.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the map the way the home screen does, for Paris. */
    private MapScreen openMap() {
        Intent intent = new Intent(context, MapScreen.class)
                .putExtra("ADDRESS_NAME", "Paris")
                .putExtra("ADDRESS_LAT", 48.85)
                .putExtra("ADDRESS_LNG", 2.35)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return Robolectric.buildActivity(MapScreen.class, intent).setup().get();
    }

    /**
     * Robolectric records the last URL given to the WebView, including javascript: URLs, so this
     * returns both page loads and layer changes.
     */
    private static String lastUrl(MapScreen screen) {
        return shadowOf((WebView) screen.findViewById(R.id.rtimeweb_view_radar)).getLastLoadedUrl();
    }

    /** Taps the layer-menu button; idling lets its debounced listener take taps again. */
    private static void tapMenuButton(MapScreen screen) {
        screen.findViewById(R.id.rtimeiv_drop_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Frame that holds the inflated layer menu while it is open; the tests treat zero children as
     * closed.
     */
    private static ViewGroup menuFrame(MapScreen screen) {
        return screen.findViewById(R.id.rtimefr_drop_menu_radar);
    }

    @Test
    public void opensTheRadarPageForThePlaceWithTheStoredLayer() {
        // Stored before opening, so the overlay parameter of the first page URL and the "Wind"
        // label both come from preferences.
        PreferenceHelper.saveRadarType(context, "wind");
        MapScreen screen = openMap();
        assertEquals("https://radar.forecast-app.example/en/radar-mobile?lat=48.85&lng=2.35&overlay=wind",
                lastUrl(screen));
        assertEquals("Paris", ((TextView) screen.findViewById(R.id.rtimetv_address_radar)).getText().toString());
        assertEquals("Wind", ((TextView) screen.findViewById(R.id.rtimetv_type_radar)).getText().toString());
    }

    @Test
    public void aLayerChosenFromTheMenuIsSentToThePageAndStored() {
        MapScreen screen = openMap();
        tapMenuButton(screen);
        // The menu is a single ViewGroup in the frame, and its fourth child is the Clouds entry,
        // so this index depends on the menu layout's order.
        TextView clouds = (TextView) ((ViewGroup) menuFrame(screen).getChildAt(0)).getChildAt(3);
        assertEquals("Clouds", clouds.getText().toString());
        clouds.performClick();
        // The choice reaches the page already loaded as a JavaScript call; it is then stored,
        // shown in the label, and the menu is closed.
        assertEquals("javascript:W.store.set('overlay', 'clouds')", lastUrl(screen));
        assertEquals("clouds", PreferenceHelper.getRadarType(context));
        assertEquals("Clouds", ((TextView) screen.findViewById(R.id.rtimetv_type_radar)).getText().toString());
        assertEquals(0, menuFrame(screen).getChildCount());
    }

    @Test
    public void everyFinishedPageLoadShowsTheMap() {
        MapScreen screen = openMap();
        WebView web = screen.findViewById(R.id.rtimeweb_view_radar);
        // Two rounds check that every load, not only the first, hides the page when it starts and
        // shows it again once it finishes.
        for (int load = 0; load < 2; load++) {
            shadowOf(web).getWebViewClient().onPageStarted(web, lastUrl(screen), null);
            assertEquals(View.INVISIBLE, web.getVisibility());
            shadowOf(web).getWebViewClient().onPageFinished(web, lastUrl(screen));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, web.getVisibility());
        }
    }

    @Test
    public void offlineTheMenuShowsTheToastInstead() {
        MapScreen screen = openMap();
        // Clearing the active network after the screen is open makes the app see no connection at
        // the moment of the tap.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapMenuButton(screen);
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertEquals(0, menuFrame(screen).getChildCount());
    }
}
