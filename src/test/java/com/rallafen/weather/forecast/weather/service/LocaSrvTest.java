/*
 * Tests how LocaSrv turns a GPS fix into the saved current address under Robolectric. locate runs
 * the service's work, simulates a fix through the LocationManager shadow, then runs
 * GetAddressIntentServ on the test thread with the intent LocaSrv started. The DeviceGeocoder
 * shadow makes Geocoder.getFromLocation return whatever list the test set. Results are read from
 * the address stored under KEY_OBJECT_ADDRESS, from FamousCityStore and from the location
 * broadcast. With an empty geocoder answer the name is expected to come from StandInServer, and
 * without the location permission no address service should start.
 */
package com.rallafen.weather.forecast.weather.service;

import static com.rallafen.weather.forecast.weather.network.ReplyWaiter.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.utils.FamousCityStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.StandInServer;

/** The current place from a GPS fix: named by the device's Geocoder, else by the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocaSrvTest.DeviceGeocoder.class)
public class LocaSrvTest {

    /** The device's Geocoder, answering what the test sets. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static so that the shadow instance Robolectric creates sees what locate sets; it keeps
         * its value between tests until locate overwrites it, which every call does.
         */
        static List<android.location.Address> answer;

        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            return answer;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs LocaSrv's work as the job does, gives it a GPS fix and runs the address service it
     * starts; false: it started none.
     */
    private boolean locate(double lat, double lng, android.location.Address... geocoderAnswer) {
        // With no answers passed, the varargs become an empty list rather than null; the
        // server-fallback test relies on this case.
        DeviceGeocoder.answer = Arrays.asList(geocoderAnswer);
        LocaSrv service = Robolectric.buildService(LocaSrv.class).create().get();
        // onHandleWork is called directly, and the idle after it lets any main-looper work it
        // posted run before the fix is simulated.
        service.onHandleWork(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The shadow hands the fix to the location listeners registered with it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        Intent lookup = shadowOf(app).getNextStartedService();
        if (lookup != null) {
            // handleIntent runs the address lookup on this thread, but tests still wait with
            // idleUntil before reading the saved result and the broadcast.
            Robolectric.buildIntentService(GetAddressIntentServ.class, lookup).create().handleIntent();
        }
        return lookup != null;
    }

    private Address saved() {
        return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, app);
    }

    /**
     * True once any broadcast with the app's location action has been sent.
     */
    private boolean broadcastSent() {
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.droidteam.weather.location.service".equals(i.getAction()));
    }

    @Test
    public void theGeocoderNamesTheFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Address place = new android.location.Address(Locale.US);
        place.setAddressLine(0, "1 Durbar Marg");
        place.setAddressLine(1, "Kathmandu");
        place.setAddressLine(2, "Bagmati");
        place.setAddressLine(3, "Nepal");
        locate(27.7172, 85.324, place);
        idleUntil(() -> saved() != null && broadcastSent());
        assertEquals("Kathmandu, Bagmati, Nepal", saved().getFormatted_address());
        assertEquals(85.324, saved().getGeometry().getLocation().getLng(), 1e-9);
    }

    /**
     * Under a German locale, a one-line answer is expected to be used whole as the name and to be
     * kept in FamousCityStore under the fix's coordinates given as strings.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void aOneLineGeocoderAnswerNamesTheFixAndIsKeptUnderItsPointCoordinates() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Address place = new android.location.Address(Locale.US);
        place.setAddressLine(0, "Durbar Marg, Kathmandu, Nepal");
        locate(27.7172, 85.324, place);
        idleUntil(() -> saved() != null);
        assertEquals("Durbar Marg, Kathmandu, Nepal", saved().getFormatted_address());
        assertEquals("Durbar Marg, Kathmandu, Nepal", FamousCityStore.findGeoPlace(app, "27.7172", "85.324").full_address_name);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void withoutAGeocoderAnswerTheServerNamesTheFix() throws Exception {
        StandInServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The saved address is expected to keep 51.40001, while the FamousCityStore entry is
        // looked up under "51.4". That entry and the broadcast can arrive after the address, hence
        // the second wait.
        locate(51.40001, -0.2);
        idleUntil(() -> saved() != null);
        assertEquals("London, England, United Kingdom", saved().getFormatted_address());
        assertEquals(51.40001, saved().getGeometry().getLocation().getLat(), 1e-9);
        idleUntil(() -> FamousCityStore.findGeoPlace(app, "51.4", "-0.2") != null);
        assertTrue(broadcastSent());
    }

    @Test
    public void withoutThePermissionNothingIsSaved() {
        // This test grants no permission, so locate is expected to find no started service and
        // return false.
        assertFalse(locate(27.7172, 85.324));
        assertNull(saved());
    }
}
