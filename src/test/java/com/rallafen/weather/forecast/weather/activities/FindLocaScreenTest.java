/*
 * Drives the place search screen under Robolectric: each test builds the activity, types or
 * submits a query, and checks the listed addresses, the result handed back, the saved places, the
 * count of logged server searches or the toast. The search and name helpers are static and
 * package-visible. Tests that need server replies call StandInServer.start() before the screen is
 * built. The famous-city test instead loads the city asset into FamousCityStore, so the local
 * search has data to match.
 */
package com.rallafen.weather.forecast.weather.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInServer;

/** The place search: typing searches the famous cities, a name they lack goes to the server. */
@RunWith(RobolectricTestRunner.class)
public class FindLocaScreenTest {

    /**
     * Types the text and runs the main thread, without moving its clock (so the 10 s search
     * timeout never runs), until places are listed: the debounce and the server run on threads
     * of their own, and a server search is listed when its reply comes.
     */
    static ListView search(FindLocaScreen screen, String text) {
        ((EditText) screen.findViewById(R.id.rtimeet_search_location)).setText(text);
        ListView list = screen.findViewById(R.id.rtimelv_search_location);
        // The adapter is checked for null before counting, so the predicate cannot throw while
        // nothing has been listed yet.
        ReplyWaiter.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** The server searches the screen has sent, as its log tells them. */
    private static long serverSearches() {
        // Counts log entries from every tag whose message is exactly searchOnServer, so the total
        // covers each server search the screen has logged during this test.
        return ShadowLog.getLogs().stream().filter(log -> "searchOnServer".equals(log.msg)).count();
    }

    static String name(ListView list, int position) {
        // The cast holds because the search lists Address items; the row's text is its formatted
        // address.
        return ((Address) list.getAdapter().getItem(position)).getFormatted_address();
    }

    @Test
    public void typingListsTheFamousCitiesThatMatch() {
        Context context = RuntimeEnvironment.getApplication();
        // The Famous_Cities asset is saved into the store first, so the typed text has local
        // cities to match without any request.
        FamousCityStore.saveCities(context, WeatherUtils.readAsset(context, "Famous_Cities"));
        ListView list = search(Robolectric.setupActivity(FindLocaScreen.class), "lon");
        assertEquals("London, United Kingdom", name(list, 0));
        // Barcelona holds lon in the middle of its name, so matches are not limited to names
        // starting with the text, and it is listed after London.
        assertEquals("Barcelona, Spain", name(list, 1));
    }

    @Test
    public void aPlaceOnlyOnTheServerIsListedAndTappingItAddsItOnce() throws Exception {
        StandInServer.start();
        FindLocaScreen screen = Robolectric.setupActivity(FindLocaScreen.class);
        ListView list = search(screen, "Kathmandu");
        assertEquals("Kathmandu, Bagmati, Nepal", name(list, 0));
        // getView builds the first row, and clicking it runs the row's click handling as a tap
        // would.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The chosen address travels back in the result intent under KEY_ADD_ADDRESS_SEARCH,
        // carrying the coordinates from the server's reply.
        Address added = (Address) shadowOf(screen).getResultIntent().getSerializableExtra("KEY_ADD_ADDRESS_SEARCH");
        assertEquals(27.7172, added.getGeometry().getLocation().getLat(), 1e-9);
        assertEquals("Kathmandu, Bagmati, Nepal", Preference.getAddressList(screen).get(0).getFormatted_address());

        // The server's reply was cached: the place is found locally now, and is not added twice.
        FindLocaScreen again = Robolectric.setupActivity(FindLocaScreen.class);
        // A lowercase part of the name finds the cached place, so the local search matches part of
        // a name whatever its case.
        list = search(again, "kathm");
        list.getAdapter().getView(0, null, list).performClick();
        // Picking a place that is already saved leaves the result at RESULT_CANCELED, and the
        // saved list keeps its single entry.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertEquals(1, Preference.getAddressList(again).size());
    }

    @Test
    public void aNameNobodyKnowsEndsAtTheServersEmptyReplyWithOneRequest() throws Exception {
        StandInServer.start();
        FindLocaScreen screen = Robolectric.setupActivity(FindLocaScreen.class);
        ((EditText) screen.findViewById(R.id.rtimeet_search_location)).setText("Osaka");
        View spinner = screen.findViewById(R.id.rtimeprogressBar);
        // Waits until exactly one server search is logged and the progress spinner is gone, which
        // marks the empty reply as handled.
        ReplyWaiter.idleUntil(() -> serverSearches() == 1 && spinner.getVisibility() == View.GONE);

        // Moves the main clock 30 s, well past the 10 s timeout, then sleeps so the background
        // threads can post anything late, and finally runs what they posted. A second search or a
        // reshown spinner would then fail the checks below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, serverSearches());
        assertEquals(View.GONE, spinner.getVisibility());
        // The adapter must exist here for getCount to be called, so an empty reply leaves a list
        // with zero rows rather than no adapter.
        assertEquals(0, ((ListView) screen.findViewById(R.id.rtimelv_search_location)).getAdapter().getCount());
    }

    @Test
    public void offlineTheServerSearchSaysSo() {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline to the screen.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        FindLocaScreen screen = Robolectric.setupActivity(FindLocaScreen.class);
        ((EditText) screen.findViewById(R.id.rtimeet_search_location)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(context.getString(R.string.rtimenetwork_not_found), ShadowToast.getTextOfLatestToast());
    }
}
