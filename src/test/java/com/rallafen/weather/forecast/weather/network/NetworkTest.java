/*
 * Runs the network classes against StandInServer, started before each test. Each test sends one
 * request with a ReplyWaiter as its listener, blocks on await until a reply or failure arrives,
 * and then checks the source, extra, code, error or body the waiter recorded. Reply bodies are
 * parsed with JsonParser into the app's models.
 */
package com.rallafen.weather.forecast.weather.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rallafen.weather.forecast.weather.models.CurrentLocation.AddressLocation;
import com.rallafen.weather.forecast.weather.models.CurrentLocation.CurrentLocation;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.Location.ResultSearch;
import com.rallafen.weather.forecast.weather.models.LocationNetwork;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.utils.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The network classes against the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
    }

    @Test
    public void weatherRequestHandsTheForecastWithItsKey() {
        ReplyWaiter waiter = new ReplyWaiter();
        // The reply comes back tagged with the lat,lng string, the same form
        // ApplicationModulesTest uses as a weather cache key.
        new WeatherFetcher(waiter).requestWeather(48.8566, 2.3522, 0);
        waiter.await();
        assertEquals(LocationSource.WEATHER_REQUEST, waiter.source);
        assertEquals("48.8566,2.3522", waiter.extra);
        WeatherEntity weather = JsonParser.fromJson(waiter.response, WeatherEntity.class);
        assertEquals("Europe/Paris", weather.getTimezone());
        assertNotNull(weather.getCurrently().getSummary());
        // Plausibility bounds rather than exact values: the current temperature lies between the
        // limits, the day's max is at least its min, and sunset comes after sunrise.
        assertTrue(weather.getCurrently().getTemperature() > -40 && weather.getCurrently().getTemperature() < 120);
        assertTrue(weather.getDaily().getData().get(0).getTemperatureMax() >= weather.getDaily().getData().get(0).getTemperatureMin());
        assertTrue(weather.getDaily().getData().get(0).getSunsetTime() > weather.getDaily().getData().get(0).getSunriseTime());
    }

    @Test
    public void placeSearchFindsParis() {
        ReplyWaiter waiter = new ReplyWaiter();
        // The last argument comes back to the waiter as its extra, so the reply can be matched to
        // the query "paris".
        new GeocodeRequest().execute(LatLngQuery.getSearchUrl("paris"), "SEARCH_ADDRESS", true, waiter, LocationSource.LOCATION_REQUEST, "paris");
        waiter.await();
        assertEquals("paris", waiter.extra);
        // Paris in France is result 1, so the reply also lists another match before it.
        Address paris = JsonParser.fromJson(waiter.response, ResultSearch.class).getResults().get(1);
        assertEquals("Paris, Île-de-France, France", paris.getFormatted_address());
        assertEquals(2.3522, paris.getGeometry().getLocation().getLng(), 1e-9);
    }

    @Test
    public void reverseGeocodingGivesTheNearestPlaceWithItsParts() {
        ReplyWaiter waiter = new ReplyWaiter();
        new GeocodeRequest().send(LatLngQuery.build(51.4, -0.2), "GET_ADDRESS_FROM_LAT_LNG", true, waiter, LocationSource.ADDRESS_DETAILS);
        waiter.await();
        assertEquals(LocationSource.ADDRESS_DETAILS, waiter.source);
        AddressLocation london = JsonParser.fromJson(waiter.response, CurrentLocation.class).getResults().get(0);
        assertEquals("London, England, United Kingdom", london.getFormatted_address());
        // address_components are read by position: the third holds the country code GB, and the
        // second is a first-level administrative area.
        assertEquals("GB", london.address_components.get(2).short_name);
        assertTrue(london.address_components.get(1).types.contains("administrative_area_level_1"));
    }

    @Test
    public void ipLookupRunsUntilItsReply() {
        ReplyWaiter waiter = new ReplyWaiter();
        LocationFetcher fetcher = new LocationFetcher(waiter);
        fetcher.requestCurrentLocation(waiter);
        // isRunning is true from the request until the reply has been handed to the waiter.
        assertTrue(fetcher.isRunning());
        waiter.await();
        assertFalse(fetcher.isRunning());
        assertEquals(LocationSource.CURRENT_LOCATION_IP, waiter.source);
        LocationNetwork here = JsonParser.fromJson(waiter.response, LocationNetwork.class);
        assertEquals("US", here.country_code);
        assertEquals("New York", here.getCity());
    }

    @Test
    public void failureReachesTheFailureMethodAndTheErrorListener() {
        ReplyWaiter waiter = new ReplyWaiter();
        // A path the server does not answer gives code 404. The waiter records that code, the
        // source and a non-null error from the failure path.
        new GeocodeRequest().send("nothing-here", "NONE", true, waiter, LocationSource.ADDRESS_DETAILS);
        waiter.await();
        assertEquals(LocationSource.ADDRESS_DETAILS, waiter.source);
        assertEquals(404, waiter.code);
        assertNotNull(waiter.error);
    }
}
