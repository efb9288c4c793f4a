/*
 * Checks the home screen's pager of places and the hourly and daily screens opened from it, plus
 * the unit conversions and text helpers the pages use. Setup starts StandInServer, saves two
 * places and starts HomeScreen through HomeScreenTest's helpers; page(home, 1) is the first
 * place's page. Several checks recompute the shown text from the forecast the page holds, so they
 * hold for whatever weather the server returns.
 */
package com.rallafen.weather.forecast.weather.fragments;

import static com.rallafen.weather.forecast.weather.HomeScreenTest.page;
import static com.rallafen.weather.forecast.weather.HomeScreenTest.savePlaces;
import static com.rallafen.weather.forecast.weather.HomeScreenTest.startHome;
import static com.rallafen.weather.forecast.weather.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.rallafen.weather.forecast.weather.HomeScreen;
import com.rallafen.weather.forecast.weather.adapter.WeatherPagerAdapter;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.Precipitation;
import com.rallafen.weather.forecast.weather.models.Pressure;
import com.rallafen.weather.forecast.weather.models.WindSpeed;
import com.rallafen.weather.forecast.weather.models.weather.Currently;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.weather.AppGlobals;
import com.realtimeforecast.weather.R;
import com.utility.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import standin.StandInServer;

/** The home screen's pager of places and the hourly and daily screens. */
@RunWith(RobolectricTestRunner.class)
public class WeatherPagesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private HomeScreen home;

    @Before
    public void startHomeWithTwoPlaces() throws Exception {
        StandInServer.start();
        savePlaces(app);
        home = startHome(new Intent(app, HomeScreen.class));
    }

    @Test
    public void itemOneShowsTheFirstPlaceAndTheListEndsWithThePlaceholder() {
        WeatherPagerAdapter adapter = (WeatherPagerAdapter) ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.rtimepager)).getAdapter();
        // Paris, London, the placeholder, and one repeated item at each end.
        assertEquals(5, adapter.getCount());
        // addressIndexAt maps pager items to list indexes. Items 1 to 3 are entries 0 to 2; item 0
        // repeats the last entry, the placeholder at index 2; item 4 repeats the first entry,
        // Paris.
        assertEquals(0, adapter.addressIndexAt(1));
        assertEquals(1, adapter.addressIndexAt(2));
        assertEquals(2, adapter.addressIndexAt(3));
        assertEquals(2, adapter.addressIndexAt(0));
        assertEquals(0, adapter.addressIndexAt(4));
        assertEquals("Paris", page(home, 1).getAddress().getFormatted_address());
        // The toolbar title shows the name of the place on the current page.
        assertEquals("Paris", text(home.findViewById(R.id.rtimetoolbar), R.id.rtimetvTitle));

        // With only the placeholder, the adapter adds no repeated ends: it has one item, and that
        // item maps to index 0.
        ArrayList<Address> onlyPlaceholder = new ArrayList<>(Collections.singletonList(new Address("Advertisement", true)));
        WeatherPagerAdapter single = new WeatherPagerAdapter(home.getSupportFragmentManager(), onlyPlaceholder);
        assertEquals(1, single.getCount());
        assertEquals(0, single.addressIndexAt(0));
    }

    @Test
    public void aPageShowsTheServersForecastInTheChosenUnits() {
        View view = page(home, 1).getView();
        Currently now = page(home, 1).getWeather().getCurrently();
        // The forecast holds Fahrenheit, and the default Celsius display shows the rounded
        // conversion. For example, 50.5 °F gives 10.28, shown as 10°C.
        long celsius = Math.round(WeatherUtils.fahrenheitToCelsius(now.getTemperature()));
        assertEquals(celsius + "°C", text(view, R.id.rtimetv_temperature));
        assertEquals(WeatherUtils.translateSummary(now.getSummary(), app), text(view, R.id.rtimetv_summary));
        assertTrue(text(view, R.id.rtimetv_wind).endsWith(" km/h"));
        // Min and max follow a label and a colon, both in °C, and either may be negative.
        assertTrue(text(view, R.id.rtimetv_min_max).matches(".*: -?\\d+°C / -?\\d+°C"));

        // After the Fahrenheit setting is stored, refreshing the shared temperatureRefresher
        // redraws the existing page with the rounded raw value and °F.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        AppGlobals.temperatureRefresher.refresh();
        assertEquals(Math.round(now.getTemperature()) + "°F", text(view, R.id.rtimetv_temperature));
    }

    @Test
    public void theUnitConversionsOfThePage() {
        // Worked values: 212 °F is 100 °C, and -40 is the same on both scales. An input of 10
        // gives 16.09 km/h, 4.47 m/s, 8.69 kn and 14.67 ft/s, so wind input is in miles per hour.
        // 1013.25 gives 760 mmHg and 1 atm, and 1 gives 25.4 mm, so precipitation input is in
        // inches.
        assertEquals(100, WeatherUtils.fahrenheitToCelsius(212), 1e-9);
        assertEquals(-40, WeatherUtils.fahrenheitToCelsius(-40), 1e-9);
        assertEquals(16.09, WeatherUtils.convertWindSpeed(10, WindSpeed.Kmh), 0.01);
        assertEquals(4.47, WeatherUtils.convertWindSpeed(10, WindSpeed.Ms), 0.01);
        assertEquals(8.69, WeatherUtils.convertWindSpeed(10, WindSpeed.Knot), 0.01);
        assertEquals(14.67, WeatherUtils.convertWindSpeed(10, WindSpeed.Fts), 0.01);
        assertEquals(760, WeatherUtils.convertPressure(1013.25, Pressure.mmHg), 0.1);
        assertEquals(1, WeatherUtils.convertPressure(1013.25, Pressure.atm), 1e-9);
        assertEquals(25.4, WeatherUtils.convertPrecipitation(1, Precipitation.mm), 1e-9);

        // Unit choices are read from SharedPreference under the _new keys. In mph and inches the
        // value passes through unchanged: wind shows no decimals, and precipitation shows two.
        SharedPreference.setString(app, "key_wind_speed_unit_new", WindSpeed.Mph.toString());
        SharedPreference.setString(app, "key_pressure_unit_new", Pressure.mmHg.toString());
        SharedPreference.setString(app, "key_precipitation_unit_new", Precipitation.in.toString());
        assertEquals("10 mph", WeatherFragment.windText(app, 10));
        assertEquals("760 mmHg", WeatherFragment.pressureText(app, 1013.25));
        assertEquals("0.10 in", WeatherFragment.precipitationText(app, 0.1));
    }

    @Test
    public void theHourlyAndDailyScreensListTheForecastAndBackReturnsToThePager() {
        for (int button : new int[]{R.id.rtimetv_hourly, R.id.rtimetv_daily}) {
            // Tapping the page's hourly or daily button shows a ForecastFragment whose list has
            // more than one row, and hides the pager.
            page(home, 1).getView().findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ForecastFragment details = button == R.id.rtimetv_hourly ? home.forecastFragment : home.dailyFragment;
            assertTrue(((ListView) details.getView().findViewById(R.id.rtimelv_forecast)).getAdapter().getCount() > 1);
            assertEquals(View.GONE, home.findViewById(R.id.rtimepager).getVisibility());

            // Back pops the forecast screen, shows the pager again, empties the back stack and
            // clears forecastFragment, while page 1 is still there. The same holds after the daily
            // screen.
            home.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, home.findViewById(R.id.rtimepager).getVisibility());
            assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
            assertNull(home.forecastFragment);
            assertNotEquals(null, page(home, 1));
        }
    }
}
