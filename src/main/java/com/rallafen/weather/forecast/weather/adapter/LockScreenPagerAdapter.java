package com.rallafen.weather.forecast.weather.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.weather.Currently;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.utils.BannerAdLoader;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.weather.listener.SwipeInterceptListener;
import com.rallafen.weather.forecast.weather.weather.customview.UnlockBar;
import com.rallafen.weather.forecast.weather.weather.indicator.LockScreenDismissListener;
import com.realtimeforecast.weather.R;

/**
 * The lock screen's two pages: the place's weather with the open-app button and the
 * slide-to-unlock bar, then rate, share, the lock screen switch with Done, and unlock. Button
 * clicks go to the TouchInterceptListener; a touch on the unlock bar is kept from the pager and
 * from the dismiss swipe, and sliding the bar to the end dismisses the lock screen.
 */
public class LockScreenPagerAdapter extends PagerAdapter {

    /** Told of a click on a page's button, and when the pager must leave a touch to its page. */
    public interface TouchInterceptListener {
        void onViewClick(View view, boolean isDrag);

        void disallowViewPagerIntercept();
    }

    private static final int[] PAGES = {R.layout.page_lock_weather, R.layout.page_lock_more};
    private static final int[] BUTTONS = {R.id.rtimeiv_camera_lock, R.id.rtimeiv_rate_details_lock,
            R.id.rtimeiv_share_details_lock, R.id.rtimetvDoneLock, R.id.rtimeiv_unlock};

    private final Context context;
    private final WeatherEntity weather;
    private final String address;
    private SwipeInterceptListener swipeListener;
    private TouchInterceptListener touchListener;
    private LockScreenDismissListener dismissListener;
    private View weatherPage;

    /** The weather and the address may be null (nothing cached yet): the weather page is then empty. */
    public LockScreenPagerAdapter(Context context, WeatherEntity weather, String address,
                                  SwipeInterceptListener swipeListener, TouchInterceptListener touchListener,
                                  LockScreenDismissListener dismissListener, BannerAdLoader adLoader, ViewPager viewPager) {
        this.context = context;
        this.weather = weather;
        this.address = address;
        this.swipeListener = swipeListener;
        this.touchListener = touchListener;
        this.dismissListener = dismissListener;
    }

    @Override
    public int getCount() {
        return PAGES.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(PAGES[position], container, false);
        for (int id : BUTTONS) {
            View button = page.findViewById(id);
            if (button != null) {
                button.setOnClickListener(v -> {
                    if (touchListener != null) touchListener.onViewClick(v, false);
                });
            }
        }
        UnlockBar unlockBar = page.findViewById(R.id.rtimeunlock_bar);
        if (unlockBar != null) {
            unlockBar.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && touchListener != null) {
                    touchListener.disallowViewPagerIntercept();
                    swipeListener.disallowSwipeIntercept();
                }
                return false;
            });
            unlockBar.setOnUnlockListener(() -> {
                if (dismissListener != null) dismissListener.onDismiss();
            });
        }
        Switch lockSwitch = page.findViewById(R.id.rtimesw_lock_screen);
        if (lockSwitch != null) {
            lockSwitch.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
            lockSwitch.setOnCheckedChangeListener((b, on) -> PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", on, context));
        }
        if (position == 0) {
            weatherPage = page;
            bindWeather();
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        if (object == weatherPage) weatherPage = null;
    }

    private void bindWeather() {
        if (weatherPage == null || weather == null || weather.getCurrently() == null) return;
        Currently currently = weather.getCurrently();
        String temperature = WeatherUtils.temperatureText(context, currently.getTemperature());
        ((TextView) weatherPage.findViewById(R.id.rtimetv_lock_temperature)).setText(temperature);
        ((TextView) weatherPage.findViewById(R.id.rtimetv_lock_summary)).setText(WeatherUtils.translateSummary(currently.getSummary(), context));
        ((TextView) weatherPage.findViewById(R.id.rtimetv_lock_address)).setText(address);
        ((ImageView) weatherPage.findViewById(R.id.rtimeiv_lock_weather_icon)).setImageResource(WeatherUtils.getWeatherIcon(currently.getIcon()));
    }

    /** Shows the weather again on the pages that are built. */
    public void refresh() {
        notifyDataSetChanged();
        bindWeather();
    }

    /** Drops the listeners, so that a page left on screen no longer reaches the lock screen. */
    public void release() {
        swipeListener = null;
        touchListener = null;
        dismissListener = null;
        weatherPage = null;
    }
}
