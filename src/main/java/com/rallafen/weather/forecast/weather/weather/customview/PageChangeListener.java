/*
 * Keeps the home screen's title and background in step with the pager, maps each pager item to a
 * saved place through the adapter's addressIndexAt, and does the wrap-round jump. It reaches the
 * home screen only through the pager's context, so with any other host every callback does
 * nothing.
 */
package com.rallafen.weather.forecast.weather.weather.customview;

import androidx.viewpager.widget.ViewPager;

import com.rallafen.weather.forecast.weather.HomeScreen;
import com.rallafen.weather.forecast.weather.adapter.WeatherPagerAdapter;
import com.rallafen.weather.forecast.weather.custom.CustomViewPager;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.fragments.WeatherFragment;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.utils.BackgroundResolver;
import com.rallafen.weather.forecast.weather.weather.AppGlobals;

import java.util.ArrayList;

/**
 * Follows the home screen's pager: the selected page's place becomes the title and, while the
 * background setting is on, the background follows that place's weather; settling on one of the
 * two repeated end items jumps to the item it repeats, so that the pager wraps round.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {

    private final CustomViewPager viewPager;
    private final WeatherPagerAdapter adapter;
    private final ArrayList<Address> addresses;

    public PageChangeListener(CustomViewPager viewPager, WeatherPagerAdapter adapter, ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.adapter = adapter;
        this.addresses = addresses;
        // The constructor also replaces the app-wide background refresher, so a change of the
        // background setting in the drawer redraws the background of whatever item the pager shows
        // at that moment.
        adapter.setPageChangeListener(this);
        AppGlobals.backgroundRefresher = () -> showBackground(viewPager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        HomeScreen home = home();
        // Without the empty check, addresses.get would throw when no place is saved.
        if (home == null || addresses.isEmpty()) {
            return;
        }
        home.setTitle(addresses.get(adapter.addressIndexAt(position)).getFormatted_address());
        showBackground(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int count = adapter.getCount();
        // The jump waits for the idle state so that it never cuts into a swipe or its settling. A
        // count of 0 or 1 has no repeated end items to jump from.
        if (state != ViewPager.SCROLL_STATE_IDLE || count <= 1) {
            return;
        }
        int current = viewPager.getCurrentItem();
        // With three places the adapter has five items, 0 to 4. Settling on item 0 jumps to item
        // 3, and settling on item 4 jumps to item 1. Passing false skips the animation, so the
        // swap is not seen.
        if (current == 0) {
            viewPager.setCurrentItem(count - 2, false);
        } else if (current == count - 1) {
            viewPager.setCurrentItem(1, false);
        }
    }

    private void showBackground(int position) {
        HomeScreen home = home();
        if (home == null) {
            return;
        }
        WeatherFragment page = adapter.pageAt(position);
        WeatherEntity weather = page == null ? null : page.getWeather();
        // The setting is read on each call and counts as on when it was never stored.
        boolean followWeather = PreferenceHelper.getBooleanSPR("key_auto_change_bg", home, true);
        if (followWeather && weather != null && weather.getCurrently() != null) {
            home.setBackgroundImage(BackgroundResolver.getBackground(weather.getCurrently().getIcon()), false);
        } else {
            // A missing page, missing weather or the setting being off all fall back to the same
            // call with 0 and true.
            home.setBackgroundImage(0, true);
        }
    }

    private HomeScreen home() {
        return viewPager.getContext() instanceof HomeScreen ? (HomeScreen) viewPager.getContext() : null;
    }
}
