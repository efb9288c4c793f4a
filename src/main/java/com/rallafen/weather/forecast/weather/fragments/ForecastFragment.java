/*
 * Shows a list of forecast rows for one place over the home screen; the hourly list is built here,
 * and subclasses replace titleRes, rows and register. onCreate reads the place from the "ADDRESS"
 * argument and registers with HomeScreen; onCreateView looks up the cached weather by the place's
 * location key, turns it into Row objects and hands them to RowAdapter. The view also puts the
 * home screen into a detail mode (plain background, back icon, place title not clickable, drawer
 * locked closed). Nothing is fetched here: with no cached weather the list stays empty.
 */
package com.rallafen.weather.forecast.weather.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.rallafen.weather.forecast.weather.HomeScreen;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.weather.DataHour;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.utils.AdBannerHelper;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.weather.AdHolder;
import com.realtimeforecast.weather.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The hourly forecast of one place, shown over the home screen's pager and left with back.
 */
public class ForecastFragment extends BaseFragment {

    /** One row of the list. */
    static class Row {
        /**
         * Texts are built when the list is made, so getView only binds them.
         */
        final String time, summary, temperature;
        final int icon;

        Row(String time, String summary, String temperature, int icon) {
            this.time = time;
            this.summary = summary;
            this.temperature = temperature;
            this.icon = icon;
        }
    }

    /**
     * Protected so subclasses can build their rows for the same place; if the bundle holds no
     * "ADDRESS" it is null, and the list stays empty.
     */
    protected Address address;
    /**
     * Kept so refreshBannerAd can reach the banner container later; it is null until onCreateView
     * runs.
     */
    private View root;

    public static ForecastFragment newInstance(Address address) {
        return withAddress(new ForecastFragment(), address);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws IllegalStateException when the fragment was not made through
        // newInstance.
        address = (Address) requireArguments().getSerializable("ADDRESS");
        if (getActivity() instanceof HomeScreen) {
            // A subclass's override runs here instead of this class's register, so each screen
            // sets its own field on the home screen.
            register((HomeScreen) getActivity());
        }
    }

    /** Sets this screen's field on the home screen. */
    protected void register(HomeScreen home) {
        home.forecastFragment = this;
    }

    protected int titleRes() {
        return R.string.rtimelbl_hourly;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.frg_forecast_list, container, false);
        ((TextView) root.findViewById(R.id.rtimetv_list_title)).setText(titleRes());
        ListView list = root.findViewById(R.id.rtimelv_forecast);
        WeatherEntity weather = null;
        // Any missing level leaves weather null, which gives an empty list instead of a crash.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            // Same key that WeatherFragment saves fetched weather under, so this screen shows only
            // what a page has already loaded.
            weather = ApplicationModules.getInstants().getWeatherData(requireContext(), WeatherUtils.getLocationKey(
                    address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()));
        }
        // rows is called only with weather present, so the rows methods never see null.
        list.setAdapter(new RowAdapter(weather == null ? new ArrayList<>() : rows(requireContext(), weather)));
        if (getActivity() instanceof HomeScreen) {
            HomeScreen home = (HomeScreen) getActivity();
            // The home screen's back handling restores what is hidden and locked here.
            home.showBackgroundOnly(R.drawable.nobg);
            home.setToolbarIcon(getResources().getDrawable(R.drawable.ic_back));
            home.setLocationUnclickable(true);
            // The drawer is a static field that may not exist yet, hence the check.
            if (NavigationDrawerFrg.drawerLayout != null) {
                NavigationDrawerFrg.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            WeatherUtils.setScreenActive(home, true);
        }
        // Shows the banner right away; the same method can be called again once a banner is
        // loaded.
        refreshBannerAd();
        return root;
    }

    /** The hours from now on. */
    protected List<Row> rows(Context context, WeatherEntity weather) {
        List<Row> rows = new ArrayList<>();
        if (weather.getHourly() == null || weather.getHourly().getData() == null) {
            return rows;
        }
        // Integer division drops the part of the hour already gone, and the result is in seconds
        // to match the data. For example, now = 7,385,000 ms gives 7,385,000 / 3,600,000 = 2, so
        // 7,200 s, and the hour that began 40 minutes ago is still listed.
        long hourStart = System.currentTimeMillis() / 3600000L * 3600L;
        for (DataHour hour : weather.getHourly().getData()) {
            if (hour.getTime() >= hourStart) {
                // Hour times are seconds, so they are multiplied by 1000 before timeText formats
                // them in the place's time zone.
                rows.add(new Row(WeatherFragment.timeText(context, hour.getTime() * 1000L, weather.getTimezone()),
                        WeatherUtils.translateSummary(hour.getSummary(), context),
                        WeatherUtils.temperatureText(context, hour.getTemperature()),
                        WeatherUtils.getWeatherIcon(hour.getIcon())));
            }
        }
        return rows;
    }

    public void refreshBannerAd() {
        // The view may not exist yet, and the shared banner may not be loaded; either way nothing
        // is shown.
        if (root != null && AdHolder.mainBannerView != null) {
            AdBannerHelper.showBanner(getContext(), (RelativeLayout) root.findViewById(R.id.rtimerl_banner_list), AdHolder.mainBannerView);
        }
    }

    /**
     * Holds the list it was given; for new rows, set a new adapter.
     */
    private static class RowAdapter extends BaseAdapter {
        private final List<Row> rows;

        RowAdapter(List<Row> rows) {
            this.rows = rows;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id; the adapter does not claim stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the list offers one, and inflates a new one only
            // when it does not.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_forecast, parent, false);
            Row row = rows.get(position);
            ((TextView) view.findViewById(R.id.rtimetv_item_time)).setText(row.time);
            ((TextView) view.findViewById(R.id.rtimetv_item_summary)).setText(row.summary);
            ((TextView) view.findViewById(R.id.rtimetv_item_temperature)).setText(row.temperature);
            ((ImageView) view.findViewById(R.id.rtimeiv_item_icon)).setImageResource(row.icon);
            return view;
        }
    }
}
