package com.rallafen.weather.forecast.weather.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
    }

    @Test
    public void weatherRequestHandsTheJsonWithTheKey() {
        ReplyWaiter waiter = new ReplyWaiter();
        new WeatherFetcher(waiter).requestWeather(48.8566, 2.3522, 0);
        waiter.await();
        assertEquals(LocationSource.WEATHER_REQUEST, waiter.source);
        assertEquals("48.8566,2.3522", waiter.extra);
        System.out.println(waiter.response);
    }

    @Test
    public void ipLookup() {
        ReplyWaiter waiter = new ReplyWaiter();
        LocationFetcher fetcher = new LocationFetcher(waiter);
        fetcher.requestCurrentLocation(waiter);
        assertTrue(fetcher.isRunning());
        waiter.await();
        assertEquals(LocationSource.CURRENT_LOCATION_IP, waiter.source);
        System.out.println(waiter.response);
        assertTrue(waiter.response.contains("\"country_code\":\"US\""));
    }

    @Test
    public void searchAndReverse() {
        ReplyWaiter waiter = new ReplyWaiter();
        new GeocodeRequest().execute(LatLngQuery.getSearchUrl("paris"), "SEARCH_ADDRESS", true, waiter, LocationSource.LOCATION_REQUEST, "paris");
        System.out.println(waiter.await().response);
        waiter = new ReplyWaiter();
        new GeocodeRequest().send(LatLngQuery.build(48.85, 2.35), "GET_ADDRESS_FROM_LAT_LNG", true, waiter, LocationSource.ADDRESS_DETAILS);
        System.out.println(waiter.await().response);
    }

    @Test
    public void failureReachesTheFailureMethod() {
        ReplyWaiter waiter = new ReplyWaiter();
        new GeocodeRequest().send("nothing-here", "X", true, waiter, LocationSource.ADDRESS_DETAILS);
        waiter.await();
        assertEquals(404, waiter.code);
        assertNotNull(waiter.error);
    }
}
