package com.rallafen.weather.forecast.weather;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import com.realtimeforecast.weather.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void appNameResolves() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Weather Forecast", c.getString(R.string.rtimeapp_name));
    }
}
