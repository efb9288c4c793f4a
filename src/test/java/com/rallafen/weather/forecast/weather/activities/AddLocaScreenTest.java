/*
 * Robolectric tests of the "My locations" screen, AddLocaScreen. Choosing a saved place returns
 * its name, the current-location toggle is stored, leaving with nothing to show is refused, a
 * place found in FindLocaScreen is added, and edit mode deletes a checked place. Rows are read
 * through row, which lays out the list first. The last two tests start StandInServer and drive the
 * search and home screens through their test helpers, passing results between activities by hand
 * with receiveResult.
 */
package com.rallafen.weather.forecast.weather.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rallafen.weather.forecast.weather.HomeScreen;
import com.rallafen.weather.forecast.weather.HomeScreenTest;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.realtimeforecast.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** "My locations": the saved places, picking one, current location, and adding a searched place. */
@RunWith(RobolectricTestRunner.class)
public class AddLocaScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String row(AddLocaScreen screen, int position) {
        RecyclerView list = screen.findViewById(R.id.rtimerv_my_location);
        // Measuring and laying out at 1080×1920 makes the RecyclerView bind view holders; before
        // layout, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rtimetv_address_name)).getText().toString();
    }

    @Test
    public void pickingARowReturnsItsName() {
        // Saved as Paris then Tokyo, so Tokyo is row 1.
        Preference.addDataBase(context, new Address("Paris, France", false));
        Preference.addDataBase(context, new Address("Tokyo, Japan", false));
        AddLocaScreen screen = Robolectric.setupActivity(AddLocaScreen.class);
        assertEquals("Tokyo, Japan", row(screen, 1));
        ((RecyclerView) screen.findViewById(R.id.rtimerv_my_location)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // A tap on a row finishes with RESULT_OK and puts the address under KEY_FORMATTED_ADDRESS.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Tokyo, Japan", shadowOf(screen).getResultIntent().getStringExtra("KEY_FORMATTED_ADDRESS"));
    }

    @Test
    public void theToggleSavesCurrentLocation() {
        AddLocaScreen screen = Robolectric.setupActivity(AddLocaScreen.class);
        // Each click flips the stored flag.
        screen.findViewById(R.id.rtimetg_current_location).performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context));
        screen.findViewById(R.id.rtimetg_current_location).performClick();
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context));
    }

    @Test
    public void leavingWithNoPlaceAndCurrentLocationOffIsRefused() {
        AddLocaScreen screen = Robolectric.setupActivity(AddLocaScreen.class);
        // With no saved place and current location off, back shows a toast and the screen stays
        // open.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(context.getString(R.string.rtimetxt_detele_back), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSearchedPlaceComesBackToTheList() throws Exception {
        StandInServer.start();
        AddLocaScreen screen = Robolectric.setupActivity(AddLocaScreen.class);
        screen.findViewById(R.id.rtimell_add_location).performClick();
        Intent search = shadowOf(screen).getNextStartedActivityForResult().intent;
        // FindLocaScreen is built from the intent AddLocaScreen started for a result, so its
        // result can be handed back below.
        FindLocaScreen find = Robolectric.buildActivity(FindLocaScreen.class, search).setup().get();
        ListView found = FindLocaScreenTest.search(find, "Reykjavik");
        // Clicking the first result's view picks that place.
        found.getAdapter().getView(0, null, found).performClick();
        shadowOf(screen).receiveResult(search, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Reykjavik, Capital Region, Iceland", row(screen, 0));
        screen.onBackPressed();
        // Leaving after the list changed returns KEY_ADDRESS_LIST_BE_CHANGED, set to its own name
        // as the value.
        assertEquals("KEY_ADDRESS_LIST_BE_CHANGED", shadowOf(screen).getResultIntent().getStringExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
    }

    @Test
    public void aCheckedPlaceIsDeletedInEditModeAndLeavesTheHomePager() throws Exception {
        StandInServer.start();
        HomeScreenTest.savePlaces(context);
        HomeScreen home = HomeScreenTest.startHome(new Intent(context, HomeScreen.class));
        // The toolbar title opens AddLocaScreen for a result. The same intent is used later to
        // deliver that result back to home.
        home.findViewById(R.id.rtimellTitleToolbar).performClick();
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        AddLocaScreen screen = Robolectric.buildActivity(AddLocaScreen.class, open).setup().get();
        View edit = screen.findViewById(R.id.rtimeiv_edit_location);
        View delete = screen.findViewById(R.id.rtimeiv_delete_location);
        assertEquals(View.VISIBLE, edit.getVisibility());

        edit.performClick();
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Lays out the list so that row 0, Paris, has a view holder to click; in edit mode, the
        // click checks the row instead of returning it.
        row(screen, 0);
        ((RecyclerView) screen.findViewById(R.id.rtimerv_my_location)).findViewHolderForAdapterPosition(0).itemView.performClick();
        delete.performClick();
        // With Paris deleted, London moves to row 0 and one place stays saved.
        assertEquals("London", row(screen, 0));
        assertEquals(1, Preference.getAddressList(context).size());

        // Delete with nothing checked leaves edit mode and removes nothing.
        delete.performClick();
        assertEquals(View.GONE, delete.getVisibility());
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(1, Preference.getAddressList(context).size());

        screen.onBackPressed();
        // Back's result is handed to the home screen, which rebuilds its pager from it.
        shadowOf(home).receiveResult(open, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // London and the advertisement page, wrapped round: 2 + 2 items.
        assertEquals(4, ((ViewPager) home.findViewById(R.id.rtimepager)).getAdapter().getCount());
        // Page 1, the first real place, is now London.
        assertEquals("London", HomeScreenTest.page(home, 1).getAddress().getFormatted_address());
    }
}
