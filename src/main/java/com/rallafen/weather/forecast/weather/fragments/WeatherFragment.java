/*
 * Shows one page of the home screen pager: a place's current weather, or, for a null or ad-view
 * address, a page that holds only a banner. onCreateView chooses the visible part and calls
 * loadWeather, which draws cached weather at once. It sends a WeatherFetcher request when the
 * network is up and the cache is missing, older than FRESH_MS, flagged for the current place, or
 * the call is forced. WeatherCallback saves the reply under the same location key, stores it in
 * the weather field and redraws with showWeather. The hourly and daily links open their screens
 * only once weather is loaded.
 */
package com.rallafen.weather.forecast.weather.fragments;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallafen.weather.forecast.weather.HomeScreen;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.Precipitation;
import com.rallafen.weather.forecast.weather.models.Pressure;
import com.rallafen.weather.forecast.weather.models.WindSpeed;
import com.rallafen.weather.forecast.weather.models.weather.Currently;
import com.rallafen.weather.forecast.weather.models.weather.DataDay;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.network.GeocodeCallback;
import com.rallafen.weather.forecast.weather.network.LocationSource;
import com.rallafen.weather.forecast.weather.network.WeatherFetcher;
import com.rallafen.weather.forecast.weather.utils.AdBannerHelper;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.weather.AdHolder;
import com.rallafen.weather.forecast.weather.weather.AppGlobals;
import com.realtimeforecast.weather.R;
import com.utility.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One page of the home screen: the weather of one place, or for the advertisement placeholder
 * the page banner. The cached forecast for the place's "lat,lng" key is shown when it is fresh;
 * otherwise (and when the current place was flagged for an update) it is fetched, saved and shown.
 */
public class WeatherFragment extends BaseFragment {

    /** Cached weather younger than this is shown without a new request. */
    static final long FRESH_MS = 30 * 60 * 1000L;

    /**
     * Null when there are no arguments; the page then counts as an ad page.
     */
    private Address address;
    /**
     * Null until the cache or a reply fills it; it gates openDetails and showWeather.
     */
    private WeatherEntity weather;
    private View root;

    public static WeatherFragment newInstance(Address address) {
        return withAddress(new WeatherFragment(), address);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike ForecastFragment, this tolerates missing arguments, so a null address gives the
        // ad page.
        address = getArguments() == null ? null : (Address) getArguments().getSerializable("ADDRESS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.frg_weather_page, container, false);
        // refreshBannerAd uses the same test, so the visible part and the banner container agree.
        boolean adPage = address == null || address.isAdView();
        root.findViewById(R.id.rtimell_weather_page).setVisibility(adPage ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.rtimerl_ads_page).setVisibility(adPage ? View.VISIBLE : View.GONE);
        // Each click builds a new detail screen for this page's place; openDetails ignores it
        // while no weather has loaded.
        root.findViewById(R.id.rtimetv_hourly).setOnClickListener(v -> openDetails(ForecastFragment.newInstance(address)));
        root.findViewById(R.id.rtimetv_daily).setOnClickListener(v -> openDetails(DailyFragment.newInstance(address)));
        refreshBannerAd();
        // Not forced: fresh cached weather is shown without a request.
        loadWeather(false);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the pager's current page is resumed; it is the one the home screen refreshes.
        if (getActivity() instanceof HomeScreen) {
            ((HomeScreen) getActivity()).weatherFragment = this;
        }
    }

    public WeatherEntity getWeather() {
        return weather;
    }

    public Address getAddress() {
        return address;
    }

    private void openDetails(BaseFragment details) {
        if (getActivity() instanceof HomeScreen && weather != null) {
            ((HomeScreen) getActivity()).showFragment(details, true);
        }
    }

    /** Shows the cached weather and fetches it when it is old, missing, flagged or forced. */
    public void loadWeather(boolean force) {
        Context context = getContext();
        if (context == null || address == null || address.isAdView() || address.getGeometry() == null
                || address.getGeometry().getLocation() == null) {
            // Stops when the fragment is detached (no context), on an ad page, or when the place
            // has no point.
            return;
        }
        double lat = address.getGeometry().getLocation().getLat();
        double lng = address.getGeometry().getLocation().getLng();
        String key = WeatherUtils.getLocationKey(lat, lng);
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(context, key);
        // Stale weather is still drawn, so the page is not blank while a new request runs.
        if (cached != null) {
            weather = cached;
            showWeather();
        }
        // The update flag counts only for the current-location address; other places rely on age
        // alone.
        boolean flagged = address.isCurrentAddress
                && PreferenceHelper.getBooleanSPR(ApplicationModules.IS_NEED_UPDATE_CURRENT, context);
        // Example: weather saved 20 minutes ago differs by 1,200,000 < 1,800,000 ms and is fresh,
        // so there is no request; at 40 minutes it is stale. Offline, no request is made whatever
        // the age.
        boolean fresh = cached != null && System.currentTimeMillis() - cached.getUpdatedTime() < FRESH_MS;
        if ((force || flagged || !fresh) && WeatherUtils.isNetworkAvailable(context)) {
            // The callback wraps the application context, which its save calls use as this, rather
            // than the fragment's context, which is gone after detach.
            new WeatherFetcher(LocationSource.WEATHER_REQUEST, new WeatherCallback(context.getApplicationContext(), key))
                    .requestWeather(lat, lng, 0);
        }
    }

    /** Receives the forecast; WeatherFetcher needs its callback to be a Context. */
    private class WeatherCallback extends ContextWrapper implements GeocodeCallback {
        /**
         * Captured at request time, so the reply is saved under the point it was asked for.
         */
        private final String key;

        WeatherCallback(Context base, String key) {
            super(base);
            this.key = key;
        }

        @Override
        public void onLocationSuccess(LocationSource source, String response, String extra) {
            WeatherEntity entity = WeatherUtils.parseWeatherData(response);
            // An unreadable reply or one without current weather is dropped; the cache and the
            // update flag stay unchanged, so a later load tries again.
            if (entity == null || entity.getCurrently() == null) {
                return;
            }
            // The time stamp is what the FRESH_MS check in loadWeather compares against.
            entity.setUpdatedTime(System.currentTimeMillis());
            entity.setAddressFormatted(address.getFormatted_address());
            ApplicationModules.getInstants().saveWeatherData(this, key, entity);
            if (address.isCurrentAddress) {
                // The flag is cleared only after a good reply for the current place has been
                // saved.
                PreferenceHelper.saveBooleanSPR(ApplicationModules.IS_NEED_UPDATE_CURRENT, false, this);
            }
            weather = entity;
            // showWeather returns early if the view is gone, so a late reply only fills the cache.
            showWeather();
            // Only the page in front (resumed) triggers the background refresher.
            if (isResumed()) {
                AppGlobals.backgroundRefresher.refresh();
            }
        }

        @Override
        public void onLocationFailed(LocationSource source, int code, String message) {
        }
    }

    /** Draws the weather in the units and the time format the settings hold. */
    public void showWeather() {
        Context context = getContext();
        // Nothing is drawn before the view exists, after detach, or without current weather.
        if (root == null || context == null || weather == null || weather.getCurrently() == null) {
            return;
        }
        Currently now = weather.getCurrently();
        // Shows the present moment in the place's time zone, not the time of the data.
        text(R.id.rtimetv_time, timeText(context, System.currentTimeMillis(), weather.getTimezone()));
        text(R.id.rtimetv_temperature, WeatherUtils.temperatureText(context, now.getTemperature()));
        text(R.id.rtimetv_summary, WeatherUtils.translateSummary(now.getSummary(), context));
        ((ImageView) root.findViewById(R.id.rtimeiv_summary_icon)).setImageResource(WeatherUtils.getWeatherIcon(now.getIcon()));
        // Humidity is a fraction, so 0.634 shows as 63%.
        text(R.id.rtimetv_humidity, context.getString(R.string.rtimelbl_humidity) + ": " + Math.round(now.getHumidity() * 100) + "%");
        text(R.id.rtimetv_wind, context.getString(R.string.rtimelbl_wind) + ": " + windText(context, now.getWindSpeed()));
        text(R.id.rtimetv_pressure, context.getString(R.string.rtimelbl_pressure) + ": " + pressureText(context, now.getPressure()));
        text(R.id.rtimetv_precipitation, context.getString(R.string.rtimelbl_precipitation) + ": "
                + precipitationText(context, now.getPrecipIntensity()));
        // The first daily entry is taken as today; with no daily data the low/high text is left as
        // it was.
        if (weather.getDaily() != null && weather.getDaily().getData() != null && !weather.getDaily().getData().isEmpty()) {
            DataDay today = weather.getDaily().getData().get(0);
            text(R.id.rtimetv_min_max, context.getString(R.string.rtimelbl_low_high) + ": "
                    + WeatherUtils.temperatureText(context, today.getTemperatureMin()) + " / " + WeatherUtils.temperatureText(context, today.getTemperatureMax()));
        }
    }

    /**
     * Assumes root is set; every caller checks that first.
     */
    private void text(int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    /** Puts the page banner on the placeholder page and the main banner on a place's page. */
    public void refreshBannerAd() {
        if (root == null) {
            return;
        }
        boolean adPage = address == null || address.isAdView();
        // The ad page shows its banner in its own container; a place's page uses the page banner
        // slot.
        RelativeLayout container = root.findViewById(adPage ? R.id.rtimerl_ads_page : R.id.rtimerl_banner_page);
        View banner = adPage ? AdHolder.pageBannerView : AdHolder.mainBannerView;
        // If the banner is not loaded yet, nothing is shown; a later call can place it.
        if (banner != null) {
            AdBannerHelper.showBanner(getContext(), container, banner);
        }
    }

    /** A moment as the place's local time, in the 12 or 24 hour format the settings hold. */
    static String timeText(Context context, long millis, String timeZone) {
        // The 12 hour pattern gives "03:05 PM", the 24 hour pattern "15:05"; a formatter is made
        // on each call.
        boolean is12h = WeatherUtils.is12HourFormat(context);
        SimpleDateFormat format = new SimpleDateFormat(is12h ? "hh:mm a" : "HH:mm", Locale.getDefault());
        if (timeZone != null) {
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return format.format(new Date(millis));
    }

    static String windText(Context context, double mph) {
        // The unit is stored by enum name, with Kmh when unset; valueOf throws
        // IllegalArgumentException for a name that matches no constant.
        WindSpeed unit = WindSpeed.valueOf(SharedPreference.getString(context, "key_wind_speed_unit_new", WindSpeed.Kmh.toString()));
        return Math.round(WeatherUtils.convertWindSpeed(mph, unit)) + " " + WeatherUtils.getWindSpeedUnitShortName(context, unit);
    }

    static String pressureText(Context context, double hPa) {
        Pressure unit = Pressure.valueOf(SharedPreference.getString(context, "key_pressure_unit_new", Pressure.hPa.toString()));
        double value = WeatherUtils.convertPressure(hPa, unit);
        // Atmospheres get two decimals because their values are small; the other units are rounded
        // to whole numbers, for example "1013 hPa".
        return (unit == Pressure.atm ? String.format(Locale.US, "%.2f", value) : String.valueOf(Math.round(value))) + " " + unit;
    }

    static String precipitationText(Context context, double inches) {
        Precipitation unit = Precipitation.valueOf(SharedPreference.getString(context, "key_precipitation_unit_new", Precipitation.mm.toString()));
        // Locale.US keeps the decimal point a '.', whatever the device locale; both units always
        // show two decimals.
        return String.format(Locale.US, "%.2f", WeatherUtils.convertPrecipitation(inches, unit)) + " " + unit;
    }
}
