/*
 * Checks the storage layer: the saved place list as ApplicationModules assembles it, the weather
 * cache keyed by a coordinate string, and the local search over saved famous cities and cached
 * server searches. Each test writes through Preference, PreferenceHelper or
 * ApplicationModules.getInstants() and reads the data back through the same layer, using the
 * Robolectric application as the context.
 */
package com.rallafen.weather.forecast.weather.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.rallafen.weather.forecast.weather.models.FamousCity;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.Location.Geometry;
import com.rallafen.weather.forecast.weather.models.Location.Location;
import com.rallafen.weather.forecast.weather.models.search.SearchAddress;
import com.rallafen.weather.forecast.weather.models.search.SearchAddressEntity;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationModulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a saved place with only a name and coordinates; every other Address field keeps its
     * default.
     */
    private static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    @Test
    public void addressListPutsTheCurrentPlaceFirstOnlyWhenItIsOn() {
        Preference.addDataBase(context, place("Oslo", 59.9, 10.7));
        Preference.addDataBase(context, place("Lima", -12.0, -77.0));
        // The second place added carries id 2.
        assertEquals(2, Preference.getAddressList(context).get(1).getId());

        // With the current-location switch off, the list holds only the saved places, in the order
        // they were added.
        List<Address> list = ApplicationModules.getAddressList(context);
        assertEquals(2, list.size());
        assertEquals("Oslo", list.get(0).getFormatted_address());

        // Turning KEY_CURRENT_LOCATION on puts an extra entry first, marked as the current place.
        // With no stored address yet, that entry has no geometry.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        list = ApplicationModules.getAddressList(context);
        assertEquals(3, list.size());
        assertTrue(list.get(0).isCurrentAddress);
        assertNull(list.get(0).getGeometry());

        // Once an address is stored under KEY_OBJECT_ADDRESS, the first entry takes its name. The
        // saved places follow it, so Lima moves from index 1 to index 2.
        PreferenceHelper.saveObjectSPR(place("Paris,France", 48.8, 2.3), "KEY_OBJECT_ADDRESS", context);
        list = ApplicationModules.getAddressList(context);
        assertEquals("Paris,France", list.get(0).getFormatted_address());
        assertTrue(list.get(0).isCurrentAddress);
        assertEquals("Lima", list.get(2).getFormatted_address());
    }

    @Test
    public void weatherIsCachedByKeyWithItsUpdateTime() {
        // offset and precipProbability are read from JSON numbers, yet the check below reads
        // precipProbability back as text.
        WeatherEntity weather = new Gson().fromJson("{\"timezone\":\"Europe/Oslo\",\"offset\":\"1\","
                + "\"currently\":{\"temperature\":50.5,\"precipProbability\":0.3},"
                + "\"daily\":{\"data\":[{\"temperatureMax\":60,\"moonPhase\":0.25}]}}", WeatherEntity.class);
        weather.setUpdatedTime(1234L);
        // The cache key is the lat,lng string, and the update time set above is stored along with
        // the forecast.
        ApplicationModules.getInstants().saveWeatherData(context, "59.9,10.7", weather);

        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(context, "59.9,10.7");
        assertEquals(1234L, cached.getUpdatedTime());
        // precipProbability was the JSON number 0.3 but comes back as the string "0.3".
        assertEquals("0.3", cached.getCurrently().getPrecipProbability());
        assertEquals(60, cached.getDaily().getData().get(0).getTemperatureMax(), 0);
        // A key that was never saved returns null, not an empty forecast.
        assertNull(ApplicationModules.getInstants().getWeatherData(context, "1.0,2.0"));
    }

    @Test
    public void searchLocalFindsFamousCitiesAndCachedSearchesByPartOfTheName() {
        FamousCity city = new FamousCity();
        city.city = "Paris";
        city.country = "France";
        // Saves one famous city and one server search cached under the key springfield; these are
        // the two sources that searchLocal reads.
        ApplicationModules.getInstants().saveFamousCities(context, Collections.singletonList(city));
        SearchAddressEntity entity = new SearchAddressEntity();
        entity.address_name = "Springfield, Illinois";
        SearchAddress searched = new SearchAddress();
        searched.key = "springfield";
        searched.results = Collections.singletonList(entity);
        ApplicationModules.getInstants().saveAddressSearched(context, searched);

        List<String> found = new ArrayList<>();
        // The uppercase ARI matches Paris, so the match ignores case and may fall inside the name.
        // The callback receives the query unchanged as its key.
        ApplicationModules.getInstants().searchLocal(context, "ARI", (key, results) -> {
            assertEquals("ARI", key);
            for (Address address : results) {
                found.add(address.getFormatted_address());
            }
        });
        // A famous city is listed as its city, a comma and a space, then its country.
        assertEquals(Collections.singletonList("Paris, France"), found);

        found.clear();
        // ringf lies inside the cached entity's name, and the search returns that name as the
        // formatted address.
        ApplicationModules.getInstants().searchLocal(context, "ringf", (key, results) -> found.add(results.get(0).getFormatted_address()));
        assertEquals(Collections.singletonList("Springfield, Illinois"), found);
    }
}
