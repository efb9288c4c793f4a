/*
 * Draws a weather lock screen as a system overlay window above other apps. onCreate inflates the
 * layout and continues only if ensureOverlayPermission succeeds; it then wires the views, loads
 * the last weather saved in preferences and hands it to a ViewPager through
 * LockScreenPagerAdapter, otherwise the service stops itself. The user leaves by swiping the
 * SwipeLayout fully open or by tapping buttons routed to onViewClick, which call stopSelf and then
 * onDestroy to remove both overlay views and release the adapter. Touch-intercept callbacks keep
 * inner gestures from being taken by parent views, and the location and Volley callbacks clear the
 * refresh spinner and redraw.
 */
package com.rallafen.weather.forecast.weather.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.daimajia.swipe.SwipeLayout;
import com.rallafen.weather.forecast.weather.BasApp;
import com.rallafen.weather.forecast.weather.HomeScreen;
import com.rallafen.weather.forecast.weather.utils.BannerAdLoader;
import com.rallafen.weather.forecast.weather.utils.ShareHelper;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.weather.listener.SwipeInterceptListener;
import com.rallafen.weather.forecast.weather.weather.indicator.CirclePageIndicatorLockScreen;
import com.rallafen.weather.forecast.weather.weather.indicator.LockScreenDismissListener;
import com.rallafen.weather.forecast.weather.weather.kenburnsview.KenBurnsView;
import com.rallafen.weather.forecast.weather.adapter.LockScreenPagerAdapter;
import com.rallafen.weather.forecast.weather.network.GeocodeCallback;
import com.rallafen.weather.forecast.weather.network.LocationSource;
import com.realtimeforecast.weather.R;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;

import com.android.volley.Response;

import java.lang.reflect.Type;
import java.util.List;

public class LckScrn extends Service implements Response.ErrorListener, GeocodeCallback
        , SwipeInterceptListener, LockScreenPagerAdapter.TouchInterceptListener, LockScreenDismissListener {
    /**
     * Adds and removes the full-screen lock view; onDestroy also removes the touch blocker through
     * it.
     */
    private WindowManager windowManager;
    private Context context;
    private SwipeLayout swipeLayout;
    private ViewPager viewPager;
    private KenBurnsView backgroundImage;
    private SwipeRefreshLayout refreshLayout;
    private View lockScreenView, touchBlockerView;
    private CirclePageIndicatorLockScreen pageIndicator;
    private BannerAdLoader adLoader;
    /**
     * Starts as an empty Address and is replaced by the first saved address in refreshWeather;
     * onLocationSuccess builds the cache key from it.
     */
    private Address address = new Address();
    private WeatherEntity weatherEntity;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Created on the first showWeather call and released in onDestroy.
     */
    private LockScreenPagerAdapter pagerAdapter;

    /**
     * Page 0 allows only a left-edge swipe and page 1 only a right-edge swipe; any other page
     * index keeps the current mode.
     */
    private void applyPageSwipeMode() {
        if (viewPager.getCurrentItem() == 0) {
            setLeftSwipeMode();
        } else if (viewPager.getCurrentItem() == 1) {
            setRightSwipeMode();
        }
    }

    /**
     * Must run after lockScreenView is inflated and before showWeather, which uses the views found
     * here.
     */
    private void initViews() {
        swipeLayout = (SwipeLayout) lockScreenView.findViewById(R.id.rtimeview_main_lock_screen);
        refreshLayout = lockScreenView.findViewById(R.id.rtimeswipe_refresh_lock_screen);


        viewPager = (ViewPager) lockScreenView.findViewById(R.id.rtimeviewpager_lock_screen);
        backgroundImage = (KenBurnsView) lockScreenView.findViewById(R.id.rtimeiv_bg_lock_screen);
        pageIndicator = (CirclePageIndicatorLockScreen) lockScreenView.findViewById(R.id.rtimeindicator_lock);

        // The indicator radius is 5 dp in pixels, for example 5 × 3.0 = 15 px on a density-3
        // screen.
        final float density = this.getResources().getDisplayMetrics().density;
        pageIndicator.setRadius(5 * density);
        // Pull-to-refresh starts disabled, so the listener below only fires if something enables
        // it later.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                refreshWeather();
            }
        });
        // Consuming every touch on the indicator keeps taps on the dots from changing pages or
        // reaching views underneath.
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        // The starting mode matches page 0, the page shown first.
        setLeftSwipeMode();


    }

    /**
     * Uses the first saved address and only warns when there is no network; no request is sent
     * here. The spinner stays on until onLocationSuccess, onErrorResponse or onLocationFailed clears it.
     */
    private void refreshWeather() {
        refreshLayout.setRefreshing(true);


        // Only the first saved address is used; a null or empty list keeps the previous address,
        // which at first is the empty one.
        List<Address> addresses = ApplicationModules.getAddressList(context);

        if (addresses != null && !addresses.isEmpty()) {
            address = addresses.get(0);

        }
        if (address != null) {
            if (address.getGeometry() != null) {
                if (address.getGeometry().getLocation() != null) {
                    address.getGeometry().getLocation().getLat();
                    address.getGeometry().getLocation().getLng();

                    if (!WeatherUtils.isNetworkAvailable(this)) {
                        Toast.makeText(this, getString(R.string.rtimenetwork_not_found), Toast.LENGTH_LONG).show();
                    }

                }
            }
        }
    }

    /**
     * True once the flag holds 1 or more. ensureOverlayPermission sets it after opening the
     * settings screen, so a later start without permission takes the disabling branch.
     */
    private boolean wasOverlayPermissionRequested() {


        if (SharedPreference.getInt(context, "FLAG_GRANT_OVERLAY_PERMISSION", 0) >= 1) {

            return true;
        } else {


            return false;
        }


    }

    /**
     * Binds the background view to the left edge for dragging and enables only left swipes.
     */
    private void setLeftSwipeMode() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.rtimeimg_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    /**
     * Mirrors setLeftSwipeMode for page 1: the same background view is bound to the right edge,
     * and only right swipes are enabled.
     */
    private void setRightSwipeMode() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.rtimeimg_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    /**
     * Returns true when the overlay is shown: permission is granted, or the device is below API
     * 23, where there is no runtime grant. On the first denial it opens the overlay settings
     * screen for this package and records that. On later denials it turns the lock screen setting
     * off, stops LockScrSrv if it runs and broadcasts the unlock action. Both denial paths return
     * false, so onCreate stops this service.
     */
    public boolean ensureOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (RuntimePermissions.checkOverlayPermission(this)) {

                showOverlayViews();
                return true;
            } else {

                if (!wasOverlayPermissionRequested()) {
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service
                    // context.
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    SharedPreference.setInt(context, "FLAG_GRANT_OVERLAY_PERMISSION", 1);
                } else {

                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                    if (WeatherUtils.isServiceRunning(context, LockScrSrv.class)) {
                        context.stopService(new Intent(context, LockScrSrv.class));
                    }
                    sendBroadcast(new Intent("com.realtimeforecast.weather.unlock"));
                }

                return false;
            }


        } else {

            showOverlayViews();
            return true;
        }


    }

    /**
     * Adds two windows: first a 0×0 touch blocker, then the full-screen lock view. If either
     * addView throws, the exception is only printed. If the blocker fails, the lock view is never
     * added.
     */
    public void showOverlayViews() {
        if (RuntimePermissions.checkOverlayPermission(this)) {
            try {


                // FLAG_NOT_FOCUSABLE with FLAG_NOT_TOUCH_MODAL lets input pass through this empty
                // window to the windows behind it.
                WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
                ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(touchBlockerView, localLayoutParams);


                // MATCH_PARENT in both directions makes the lock view cover the display.
                // FLAG_WATCH_OUTSIDE_TOUCH still reports outside touches as ACTION_OUTSIDE events.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);
                windowManager.addView(lockScreenView, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        adLoader = new BannerAdLoader(this);
        // These are created before ensureOverlayPermission because showOverlayViews, called from
        // it, adds touchBlockerView and lockScreenView.
        touchBlockerView = new View(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Inflated with no parent because it becomes the root of its own window.
        lockScreenView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.screen_lck_scrn, null);
        // When this returns false, the service stops without wiring the views or loading weather.
        if (ensureOverlayPermission()) {
            initViews();
            // A Gson TypeToken supplies the Type used to read the WeatherEntity cached under
            // KEY_ADD_DATABASE_WEATHER; showWeather also accepts null.
            Type typeToken = new com.google.gson.reflect.TypeToken<WeatherEntity>() {
            }.getType();
            weatherEntity = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", typeToken, context);
            showWeather(weatherEntity);
            int currentapiVersion = Build.VERSION.SDK_INT;
            // API 11 to 13 get only the low-profile flag; API 14 and up request a stable
            // fullscreen layout with the navigation bar hidden.
            if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB && currentapiVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lockScreenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lockScreenView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );

            }

        } else {
            stopSelf();

        }


    }


    @Override
    public IBinder onBind(Intent mIntent) {
        return null;
    }

    @Override
    public void onDestroy() {

        try {
            // removeView throws for a view that is not attached, such as when showOverlayViews
            // failed. The catch lets the adapter release and super.onDestroy still run.
            if (lockScreenView != null && windowManager != null) {
                windowManager.removeView(lockScreenView);
            }
            if (touchBlockerView != null && windowManager != null) {
                windowManager.removeView(touchBlockerView);
            }
        } catch (Exception e) {

            e.printStackTrace();

        }

        // Null when onCreate stopped early, because showWeather never ran.
        if (pagerAdapter != null) {
            pagerAdapter.release();

        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);


    }

    /**
     * Handles clicks passed in from the pager adapter. Closing branches call stopSelf and then
     * onDestroy directly, so the overlay windows are removed at once rather than when the system
     * tears the service down.
     */
    @Override
    public void onViewClick(View view, boolean isDrag) {
        switch (view.getId()) {
            case R.id.rtimetvDoneLock:
                // Done closes the screen only when the lock screen setting is off, and then also
                // broadcasts the unlock action; with the setting on, the tap has no effect.
                if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {

                    stopSelf();
                    onDestroy();
                    sendBroadcast(new Intent("com.realtimeforecast.weather.unlock"));

                }
                break;
            case R.id.rtimeiv_rate_details_lock:
                // The overlay is removed before the rating or share screen opens, so it does not
                // sit above it.
                stopSelf();
                onDestroy();
                ShareHelper.rateApp(context);
                break;
            case R.id.rtimeiv_share_details_lock:
                stopSelf();
                onDestroy();
                ShareHelper.shareApp(context);
                break;
            case R.id.rtimeiv_camera_lock:


                if (!WeatherUtils.isPackageInstalled(context, "com.realtimeforecast.weather")) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.realtimeforecast.weather");
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK);//null pointer check in case package name was not found
                        startActivity(launchIntent);
                    }
                } else {
                    // HomeScreen starts in a new, cleared task only if BasApp reports no visible
                    // activity.
                    if (!BasApp.isActivityVisible()) {

                        // An earlier HomeScreen, if there is one, is finished first.
                        if (HomeScreen.getInstance() != null) HomeScreen.getInstance().finish();
                        Intent mainIntent = new Intent(this, HomeScreen.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);


                    }


                }

                // The lock screen closes in every branch of this case, whether or not an activity
                // was started.
                stopSelf();
                onDestroy();
                break;
            case R.id.rtimeiv_unlock:
                // Unlock only closes the overlay, without the broadcast sent by the Done button.
                stopSelf();
                onDestroy();

                break;
        }
    }

    @Override
    public void disallowViewPagerIntercept() {
        // Stops the pager's parent views from intercepting the current gesture; the request lasts
        // until that gesture ends.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void disallowSwipeIntercept() {
        if (swipeLayout != null) {
            DebugLog.loge("");
            // Likewise keeps the swipe layout's parents from taking over the current gesture.
            swipeLayout.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public void onLocationSuccess(LocationSource locationSource, String responseJSON, String request_data) {
        // Only LOCK_WEATHER responses are handled; other sources leave the screen and the spinner
        // as they are.
        if (locationSource.equals(LocationSource.LOCK_WEATHER)) {
            refreshLayout.setRefreshing(false);

            // A null parse result leaves the shown weather unchanged, and the spinner is still
            // cleared below.
            weatherEntity = WeatherUtils.parseWeatherData(responseJSON);
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    // The key joins latitude and longitude with a comma: a lat of 21.0285 and a
                    // lng of 105.8542 give "21.0285,105.8542".
                    String key = address.getGeometry().getLocation().getLat() + ","
                            + address.getGeometry().getLocation().getLng();
                    ApplicationModules.getInstants().saveWeatherData(this, key, weatherEntity);

                }
                showWeather(weatherEntity);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Sets the background from the current weather icon and builds the pager adapter on the first
     * call only; later calls reuse it and call refresh. It then hooks page changes to the swipe
     * mode and swipe offsets to the pager's fade.
     */
    private void showWeather(WeatherEntity weatherEntity) {
        if (weatherEntity != null) {
            backgroundImage.setImageResource(WeatherUtils.getWeatherIcon
                    (weatherEntity.getCurrently().getIcon()));


            String formated_address = weatherEntity.getAddressFormatted();
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(this,
                        weatherEntity, formated_address, this, this, this, adLoader, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }


        } else {
            // Without saved weather the pager is still built, with null data and a null address.
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(this,
                        null, null, this, this, this, adLoader, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }
        pagerAdapter.refresh();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int i) {
                // Switches the allowed swipe edge to match the newly selected page.
                applyPageSwipeMode();

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }
        });


        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                // Alpha falls linearly with horizontal offset: 0 px gives 1.0, 150 px gives 0.5
                // and 300 px gives 0, while larger offsets give values below zero.
                float abs = Math.abs(leftOffset);
                float alpha = (300 - abs) / 300;
                viewPager.setAlpha(alpha);

            }


            @Override
            public void onOpen(SwipeLayout layout) {
                // A fully opened swipe dismisses the lock screen.
                onDismiss();
            }


            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {
                // Restores full opacity when the swipe snaps back closed.
                viewPager.setAlpha(1.0f);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float v, float v1) {

            }
        });


    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        // A request error only clears the spinner and keeps the shown weather.
        refreshLayout.setRefreshing(false);

    }

    @Override
    public void onLocationFailed(LocationSource locationSource, int errorCode, String message) {
        // A location failure likewise only clears the spinner.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onDismiss() {
        // Same teardown as the close buttons: the service stops and the overlays are removed right
        // away.
        stopSelf();
        onDestroy();
    }
}
