package com.rallafen.weather.forecast.weather.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.network.ReplyWaiter;
import com.rallafen.weather.forecast.weather.utils.FamousCityStore;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.realtimeforecast.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInServer;

/** The place search: typing searches the famous cities, a name they lack goes to the server. */
@RunWith(RobolectricTestRunner.class)
public class FindLocaScreenTest {

    /**
     * Types the text and runs the main thread, a second of its clock at a time, until places are
     * listed (the debounce and the server run on threads of their own; a server search is listed
     * by the 10 s timeout's local fallback, from the cached reply).
     */
    static ListView search(FindLocaScreen screen, String text) {
        ((EditText) screen.findViewById(R.id.rtimeet_search_location)).setText(text);
        ListView list = screen.findViewById(R.id.rtimelv_search_location);
        ReplyWaiter.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        return list;
    }

    static String name(ListView list, int position) {
        return ((Address) list.getAdapter().getItem(position)).getFormatted_address();
    }

    @Test
    public void typingListsTheFamousCitiesThatMatch() {
        Context context = RuntimeEnvironment.getApplication();
        FamousCityStore.saveCities(context, WeatherUtils.readAsset(context, "Famous_Cities"));
        ListView list = search(Robolectric.setupActivity(FindLocaScreen.class), "lon");
        assertEquals("London, United Kingdom", name(list, 0));
        assertEquals("Barcelona, Spain", name(list, 1));
    }

    @Test
    public void aPlaceOnlyOnTheServerIsListedAndTappingItAddsItOnce() throws Exception {
        StandInServer.start();
        FindLocaScreen screen = Robolectric.setupActivity(FindLocaScreen.class);
        ListView list = search(screen, "Kathmandu");
        assertEquals("Kathmandu, Bagmati, Nepal", name(list, 0));
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Address added = (Address) shadowOf(screen).getResultIntent().getSerializableExtra("KEY_ADD_ADDRESS_SEARCH");
        assertEquals(27.7172, added.getGeometry().getLocation().getLat(), 1e-9);
        assertEquals("Kathmandu, Bagmati, Nepal", Preference.getAddressList(screen).get(0).getFormatted_address());

        // The server's reply was cached: the place is found locally now, and is not added twice.
        FindLocaScreen again = Robolectric.setupActivity(FindLocaScreen.class);
        list = search(again, "kathm");
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertEquals(1, Preference.getAddressList(again).size());
    }

    @Test
    public void offlineTheServerSearchSaysSo() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        FindLocaScreen screen = Robolectric.setupActivity(FindLocaScreen.class);
        ((EditText) screen.findViewById(R.id.rtimeet_search_location)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(context.getString(R.string.rtimenetwork_not_found), ShadowToast.getTextOfLatestToast());
    }
}
