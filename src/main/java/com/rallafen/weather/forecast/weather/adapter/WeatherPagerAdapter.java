package com.rallafen.weather.forecast.weather.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.rallafen.weather.forecast.weather.fragments.WeatherFragment;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.weather.AppGlobals;
import com.rallafen.weather.forecast.weather.weather.customview.PageChangeListener;

import java.util.ArrayList;

/**
 * The home screen's pages, one per entry of the shared address list (whose last entry is the
 * advertisement placeholder). With more than one entry the pager wraps round: item i + 1 shows
 * address i, item 0 repeats the last entry and the last item repeats the first. With only the
 * placeholder there is one page, item 0.
 */
public class WeatherPagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Address> addresses;
    private final SparseArray<WeatherFragment> pages = new SparseArray<>();
    private PageChangeListener pageChangeListener;

    public WeatherPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.addresses = addresses;
        AppGlobals.temperatureRefresher = this::redrawPages;
        AppGlobals.timeFormatRefresher = this::redrawPages;
    }

    private boolean wraps() {
        return addresses.size() > 1;
    }

    @Override
    public int getCount() {
        return wraps() ? addresses.size() + 2 : addresses.size();
    }

    /** The index in the address list of the place shown at a pager item. */
    public int addressIndexAt(int pagerPosition) {
        if (!wraps()) {
            return 0;
        }
        int n = addresses.size();
        return ((pagerPosition - 1) % n + n) % n;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return WeatherFragment.newInstance(addresses.get(addressIndexAt(position)));
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // The list is rebuilt in place, so every page is made again from it.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        WeatherFragment page = (WeatherFragment) super.instantiateItem(container, position);
        pages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (pages.get(position) == object) {
            pages.remove(position);
        }
        super.destroyItem(container, position, object);
    }

    /** The page made for a pager item, or null while it is not made. */
    public WeatherFragment pageAt(int pagerPosition) {
        return pages.get(pagerPosition);
    }

    public void notifyPagesChanged() {
        notifyDataSetChanged();
    }

    /**
     * Shows the current page again (its place as the title, its weather, fetched when the cached
     * one is old or flagged); a page not made yet loads its weather when it is made.
     */
    public void updateCurrentPage(int pagerPosition) {
        onPageSelected(pagerPosition);
        WeatherFragment page = pages.get(pagerPosition);
        if (page != null) {
            page.loadWeather(false);
        }
    }

    /** Fetches the weather of a page anew. */
    public void refreshPageAt(int pagerPosition) {
        WeatherFragment page = pages.get(pagerPosition);
        if (page != null) {
            page.loadWeather(true);
        }
    }

    /** Runs what selecting the page does (title and background) again. */
    public void onPageSelected(int pagerPosition) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(pagerPosition);
        }
    }

    public void setPageChangeListener(PageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    private void redrawPages() {
        for (int i = 0; i < pages.size(); i++) {
            pages.valueAt(i).showWeather();
        }
    }
}
