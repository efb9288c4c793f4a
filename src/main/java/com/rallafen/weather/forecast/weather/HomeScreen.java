/*
 * Runs the home screen of the weather app: a swipeable pager of saved locations with an
 * advertisement entry kept at the end of the list, a navigation drawer, a title that scrolls as a
 * marquee, and buttons for location detection, the lock screen and a gift ad. onCreate registers
 * four broadcast receivers, builds the views and shows a splash that hideSplash removes when the
 * open-app interstitial is dismissed, when its loading gives up, or when the timeout runs out.
 * hideSplash then runs checkLocationState, which may start the location service. An IP location
 * result reaches onLocationSuccess, and CurrentLocationTask saves the address and rebuilds the
 * shared addresses list and the pager. Results from other screens come back to onActivityResult
 * under the request codes 110, 115, 116, 888 and 1102.
 */
package com.rallafen.weather.forecast.weather;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rallafen.lib.ExitHelper;
import com.rallafen.weather.forecast.weather.activities.AddLocaScreen;
import com.rallafen.weather.forecast.weather.activities.BaseActivity;
import com.rallafen.weather.forecast.weather.adapter.WeatherPagerAdapter;
import com.rallafen.weather.forecast.weather.custom.CustomViewPager;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.fragments.ForecastFragment;
import com.rallafen.weather.forecast.weather.fragments.NavigationDrawerFrg;
import com.rallafen.weather.forecast.weather.fragments.WeatherFragment;
import com.rallafen.weather.forecast.weather.network.LocationFetcher;
import com.rallafen.weather.forecast.weather.network.LocationSource;
import com.rallafen.weather.forecast.weather.models.FamousCity;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.Location.Geometry;
import com.rallafen.weather.forecast.weather.models.Location.Location;
import com.rallafen.weather.forecast.weather.models.LocationNetwork;
import com.rallafen.weather.forecast.weather.radar.MapScreen;
import com.rallafen.weather.forecast.weather.service.LocaSrv;
import com.rallafen.weather.forecast.weather.service.LockScrSrv;
import com.rallafen.weather.forecast.weather.utils.AdBannerHelper;
import com.rallafen.weather.forecast.weather.utils.AppStartup;
import com.rallafen.weather.forecast.weather.utils.FamousCityStore;
import com.rallafen.weather.forecast.weather.utils.LocationPermissionHelper;
import com.rallafen.weather.forecast.weather.utils.NotificationUtils;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.weather.AdHolder;
import com.rallafen.weather.forecast.weather.weather.customview.PageChangeListener;
import com.rallafen.weather.forecast.weather.weather.indicator.CirclePageIndicator;
import com.rallafen.weather.forecast.weather.weather.listener.ScreenCallbacks;
import com.rallafen.weather.forecast.weather.weather.listener.ViewClickListener;
import com.rallafen.weather.forecast.weather.widgets.BackupUpdateWidgetRecver;
import com.realtimeforecast.weather.R;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class HomeScreen extends BaseActivity implements NavigationDrawerFrg.NavigationDrawerCallbacks,
        ActivityCompat.OnRequestPermissionsResultCallback, ScreenCallbacks {

    /**
     * Milliseconds after showSplashWithTimeout at which the splash is hidden if no ad callback has
     * hidden it already.
     */
    private static int splashDelayMs = 4500;
    /**
     * The string object itself is the monitor that both address tasks hold in onPostExecute while
     * they rebuild the addresses list and the pager.
     */
    private static String UI_SYNC_KEY = "syncUpdateUI";
    /**
     * Set in onCreate and cleared in onDestroy, but only when it still refers to this activity, so
     * a newer instance is not wiped by an older one being destroyed.
     */
    public static HomeScreen instance;
    /**
     * Found in initViews and cleared together with instance in onDestroy.
     */
    public static NavigationDrawerFrg drawerFragment;
    /**
     * Set from outside; refreshFragments asks it, dailyFragment and weatherFragment to refresh
     * their banners, and onBack sets all three to null after popping a sub screen.
     */
    public ForecastFragment forecastFragment;
    public com.rallafen.weather.forecast.weather.fragments.DailyFragment dailyFragment;
    public WeatherFragment weatherFragment;
    private boolean lockEnabled = false;
    private ImageView lockIcon;
    private LinearLayout lockLayout;
    private TextView lockText;
    /**
     * Set by the location button. When a rebuilt list has at least two entries, the pager jumps to
     * item 1. It is cleared by the cancel buttons of the network and low-accuracy dialogs, by a
     * denied location permission, and by CurrentLocationTask once it has made that jump.
     */
    private boolean detectingLocation = false;
    Handler marqueeHandler;
    private int backgroundResId;
    private String titleText;
    /**
     * Formatted address passed in by a widget; when hasWidget is true it is selected in the pager
     * each time the list is rebuilt.
     */
    private String widgetLocation;
    private Toolbar toolbar;
    /**
     * Read from the KEY_HAS_WIDGET extra and cleared by the location button, so a manual detection
     * is not overridden by the widget's location.
     */
    private boolean hasWidget = false;
    /**
     * True once hideSplash has run or the open-app interstitial has been shown; the timeout and
     * the ad callbacks check it so the splash is not handled twice.
     */
    private boolean splashShown;
    private volatile boolean adShown;
    private WeatherPagerAdapter pagerAdapter;
    private CustomViewPager viewPager;
    private PageChangeListener pageChangeListener;
    private AlertDialog exitDialog;
    private ProgressDialog progressDialog;
    private CirclePageIndicator pageIndicator;
    /**
     * Set when the launching intent carries OPEN_APP_SETTINGS; checkOpenSettingsExtra then calls
     * navigateBack after 200 ms.
     */
    public boolean openSettingsRequested = false;
    private ImageView backgroundView;
    /**
     * Bound by ButterKnife in onCreate. It is visible while the splash is up, and onBack ignores
     * the back key while it is visible.
     */
    @BindView(com.realtimeforecast.weather.R.id.rtimeprogress_loading) FrameLayout mProgressLoading;
    private TextView titleView;
    private RelativeLayout optionLayout;
    private ImageView locationButton;
    private View splashView;
    /**
     * Set when connectivity changes while the activity is not visible; onResume then retries
     * through reloadAddressesIfConnected.
     */
    boolean pendingNetworkRetry = false;
    /**
     * Set by localeReceiver and read in onRestoreInstanceState to restart the task with the new
     * locale.
     */
    private volatile boolean restartRequested = false;
    /**
     * Cleared first in onDestroy; the location callbacks check it before touching dialogs or the
     * list.
     */
    private volatile boolean notDestroyed = true;
    /**
     * State of the open-app interstitial: -1 before any load, 0 once loading starts, 1 when it is
     * shown over the splash, 2 when it is shown from onBack. onAdDismissed hides the splash for 1
     * and opens the exit dialog for 2.
     */
    private int adState = -1;
    /**
     * Runs waitForExitRunnable; that runnable sets this field to null once the exit completes.
     */
    private Handler handler = new Handler();
    private CurrentLocationTask currentLocationTask;
    private LoadAddressesTask loadAddressesTask;
    /**
     * The one list that backs the pager adapter and the page listener, which setupViewPager gives
     * the same reference. It is refilled in place with clear and addAll, and each refill is
     * followed by addAdViewAddress so the ad entry stays last.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private LinearLayout locationLayout, titleLayout;
    /**
     * Read from KEY_FIRT_SETTINGS; while it is true, checkLocationState shows the GPS settings
     * dialog when GPS is off, then stores false.
     */
    private boolean firstSettings = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private ConnectivityManager connectivityManager;
    /**
     * Read once in onCreate after initViews; the ad loads posted from onCreate run only when it
     * was true at that moment.
     */
    private boolean networkConnected = false;
    private AlertDialog networkDialog;
    /**
     * Zero until the first onResume. After that, onResume refreshes the current page when more
     * than 60000 ms have passed since this time.
     */
    private long lastUpdateTime = 0;
    /**
     * Supplied through setScreenCallbacks. The lock toggle and the 1102 result call it without a
     * null check, so it has to be set before those paths run.
     */
    private ScreenCallbacks screenCallbacks;

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registering for CONNECTIVITY_ACTION delivers the last sticky broadcast at once;
            // skipping it means only real connectivity changes lead to a reload.
            if (isInitialStickyBroadcast()) {
                return;
            }
            boolean connected = false;
            try {
                connected = WeatherUtils.isNetworkAvailable(HomeScreen.this);
            } catch (Exception e) {
            }
            try {
                // While the activity is hidden the work is deferred: onResume sees
                // pendingNetworkRetry and retries.
                if (!BasApp.isActivityVisible()) {
                    pendingNetworkRetry = true;
                    return;
                }
                if (connected) {
                    pendingNetworkRetry = false;

                    if (networkDialog != null && networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }
                    boolean isUseLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", HomeScreen.this);
                    prepare();
                    Address add = ApplicationModules.getCurrentAddress(HomeScreen.this);
                    // With no stored current address and location use turned on, the address comes
                    // from an IP lookup; otherwise the stored list is shown as it is.
                    if (add == null && isUseLocation) {
                        requestCurrentLocation(true);
                    } else {
                        prepare();
                        List<Address> addresses = ApplicationModules.getAddressList(HomeScreen.this);
                        // A copy is passed because setAddresses appends the ad entry to the list
                        // it is given, which would otherwise change the list returned by
                        // ApplicationModules.
                        ArrayList<Address> adds = new ArrayList<>(addresses);

                        setAddresses(adds);
                    }
                } else {
                    // When offline, a pending progress dialog is closed and a toast reports the
                    // lost network.
                    dismissProgressDialog();
                    prepare();
                    prepare();
                    Toast.makeText(HomeScreen.this,
                            getString(R.string.rtimenetwork_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {
            }
        }
    };


    /**
     * Retry counters for the main, page and dialog banners and for the open-app interstitial. Each
     * one steps through alternate ad unit ids and goes back to 0 after a successful load or after
     * the last retry fails.
     */
    private int bannerMainRetry = 0;
    private int bannerPageRetry = 0;
    private int bannerDialogRetry = 0;
    private int openAppRetry = 0;

    /**
     * Switches the title to a marquee that repeats without end (a repeat limit of -1);
     * startMarquee posts it 3000 ms after setting a plain ellipsis.
     */
    Runnable marqueeRunnable = new Runnable() {
        public void run() {
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(-1);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
        }
    };

    /**
     * Counts the ad-eligible returns from sub screens; maybeShowInterstitial shows on counts 0, 3,
     * 6 and so on, so the first return shows an ad, the next two do not, and the fourth does.
     */
    private int adCounter = 0;
    /**
     * Checks ExitHelper every 100 ms. Once it reports an exit, the runnable resets the flag, drops
     * itself and the handler, and finishes the activity.
     */
    private Runnable waitForExitRunnable = new Runnable() {
        @Override
        public void run() {
            if (ExitHelper.isExiting()) {
                ExitHelper.setExiting(false);
                handler.removeCallbacks(waitForExitRunnable);
                waitForExitRunnable = null;
                handler = null;
                finish();
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a DETECT_LOCATION extra reloads the stored list in the
            // background, cancelling any load still running; one with the extra starts a new IP
            // location request.
            if (intent == null || intent.getExtras() == null || !intent.getExtras().containsKey("DETECT_LOCATION")) {
                if (loadAddressesTask != null) {
                    loadAddressesTask.cancel(true);
                    loadAddressesTask = null;
                }

                loadAddressesTask = new LoadAddressesTask();
                loadAddressesTask.execute("");
            } else {
                requestCurrentLocation(true);
            }
        }
    };

    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Only records the locale change; the restart itself happens in
            // onRestoreInstanceState.
            restartRequested = true;
        }
    };

    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Reflects that the lock screen was turned off elsewhere, and lets the drawer update
            // its toggles to match.
            lockIcon.setImageResource(R.drawable.ic_unlock_home);
            if (drawerFragment != null) {
                drawerFragment.syncToggleStates();
            }
        }
    };

    private ImageView giftButton;
    int giftRetryCount;
    /**
     * The open-app interstitial. It is stored when it loads and cleared on dismissal or after the
     * last failed retry; onBack can also show it before the exit dialog.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;
    /**
     * Created in onCreate; requestCurrentLocation does nothing while it reports that it is
     * running.
     */
    private LocationFetcher locationRequester;
    private boolean useCurrentLocation;

    /**
     * Returns the instance stored in onCreate, or null while there is none.
     */
    public static HomeScreen getInstance() {
        if (instance == null) {
            return null;
        }
        return instance;
    }

    /**
     * Takes the IP lookup JSON from onLocationSuccess. In the background it stores the current
     * address and reads the full list; on the UI thread it rebuilds the pager from that list.
     */
    private class CurrentLocationTask extends AsyncTask<String, Void, List<Address>> {

        String locationJson;
        LocationNetwork locationNetwork;

        CurrentLocationTask(String locationJson) {
            this.locationJson = locationJson;
        }

        @Override
        protected List<Address> doInBackground(String... params) {
            // If the JSON does not parse, locationNetwork is null, the getters below throw, and
            // the catch only fills in a fallback name when the address has none, so nothing is
            // saved.
            locationNetwork = parseLocationNetwork(locationJson);
            Address add;
            prepare();
            add = ApplicationModules.getCurrentAddress(HomeScreen.this);
            if (add == null) {
                add = new Address();
            }
            try {

                // Built as city and country joined by a comma, for example "Paris,France".
                add.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                add.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                prepare();
                PreferenceHelper.saveObjectSPR(add, "KEY_OBJECT_ADDRESS", HomeScreen.this);
            } catch (Exception e) {
                if (add.getFormatted_address() == null || add.getFormatted_address().isEmpty()) {
                    add.setFormatted_address(getString(R.string.rtimetxt_current_location));
                }
            }

            prepare();
            // Stores the IS_NEED_UPDATE_CURRENT flag so the weather for the current address is
            // fetched again.
            PreferenceHelper.saveKeyWeatherDataCurAllChange(HomeScreen.this, ApplicationModules.IS_NEED_UPDATE_CURRENT);
            prepare();
            // Reads the list again after the save, so it holds the address just stored.
            return ApplicationModules.getAddressList(HomeScreen.this);
        }


        @Override
        protected void onPostExecute(List<Address> list) {
            // The progress dialog from requestCurrentLocation is closed first, whatever the
            // outcome.
            dismissProgressDialog();
            synchronized (UI_SYNC_KEY) {
                addresses.clear();
                addresses.addAll(list);
                addAdViewAddress(addresses);
                // The first load creates the adapter; later loads only tell the existing adapter
                // that its pages changed, because it holds the same list.
                if (pagerAdapter == null) {
                    setupViewPager();
                } else {
                    pagerAdapter.notifyPagesChanged();
                }
                // A detection started from the button moves to item 1, which selectAddressByName
                // maps to the first list entry, and clears the flag so later reloads do not jump.
                if (viewPager != null && addresses.size() >= 2 && detectingLocation) {
                    detectingLocation = false;
                    viewPager.setCurrentItem(1);
                }

                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.updateCurrentPage(1);
                }

                // A widget launch moves to the widget's location after the current-location jump,
                // so the widget wins.
                if (hasWidget) {
                    selectAddressByName(widgetLocation);
                }
            }
            // Runs outside the lock because it only stores the country from the lookup.
            if (locationNetwork != null)
                FamousCityStore.storeCountry(HomeScreen.this, locationNetwork.getCountry());
        }


        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Called when the home state comes back from a sub screen or the add-location screen; the
     * location button is shown only while KEY_CURRENT_LOCATION is on.
     */
    private void updateLocationButtons() {
        titleLayout.setEnabled(true);
        if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            locationButton.setEnabled(true);
            locationButton.setVisibility(View.VISIBLE);
        } else {
            locationButton.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the lock screen service as the setting says: running while KEY_LOCK_SCREEN is on,
     * stopped otherwise.
     */
    private void applyLockServiceSetting() {
        // Called on every checkLocationState, so the service state matches the stored setting
        // after each splash.
        if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this))
            startService(new Intent(this, LockScrSrv.class));
        else
            stopLockService();
    }

    /**
     * Checks location-related conditions (online state, permissions, GPS) and starts
     * the location service if the prerequisites are met.
     */
    private void checkLocationState() {
        // Location work needs a connection. Offline, only the lock service, the settings extra and
        // the final hook below run.
        if (WeatherUtils.isNetworkAvailable(this)) {
            prepare();
            if (LocationPermissionHelper.hasLocationPermission(this)) {
                // The GPS prompt appears once: on the first run with GPS off the flag is cleared
                // in memory and in preferences, and the location service starts on later runs.
                if (!isGpsEnabled() && firstSettings) {
                    firstSettings = false;
                    prepare();
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, this);
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                prepare();
                // The answer arrives in onRequestPermissionsResult under
                // RuntimePermissions.REQUEST_CODE_LOCATION.
                RuntimePermissions.requestLocationPermission(this);
            }
        }

        applyLockServiceSetting();
        checkOpenSettingsExtra();
        onLocationStateChecked();
    }

    /**
     * Polls the ExitHelper until it reports exiting, then finishes the activity.
     */
    private void scheduleWaitForExit() {
        // Starts the 100 ms polling loop in waitForExitRunnable.
        handler.postDelayed(waitForExitRunnable, 100);
    }

    /**
     * Dismisses the currently showing progress dialog, if there is one.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The field is cleared so showProgressDialog and later calls treat the dialog as
                // gone; an exception from dismiss, for example on a detached window, is printed
                // and ignored.
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void clearOldHourlyData() {
        // A zero delay still defers the clearing until the current main thread message, onCreate,
        // has returned.
        new Handler().postDelayed(() -> {
            ApplicationModules ins = ApplicationModules.getInstants();
            prepare();
            ins.clearOldDataOfHourlyWeather(this);
        }, 0);
    }


    /**
     * Finishes the activity after a short delay.
     */
    private void finishDelayed() {
        // Finishes 150 ms after the exit dialog's yes button, once that dialog has been dismissed.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 150);
    }

    private void initViews() {
        boolean isUseLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // The widget extras are read before the pager is built, so the posted runnable below can
        // select the widget's location.
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);

        viewPager = (CustomViewPager) findViewById(com.realtimeforecast.weather.R.id.rtimepager);
        pageIndicator = (CirclePageIndicator) findViewById(com.realtimeforecast.weather.R.id.rtimeindicatorHome);
        // Posted so the list and pager are built after onCreate returns. loadAddressList may start
        // an IP location request at the same time.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadAddressList();
                setupViewPager();
                if (hasWidget) {
                    selectAddressByName(widgetLocation);
                }
            }
        }, 0);
        splashView = findViewById(com.realtimeforecast.weather.R.id.rtimerl_splash);
        locationLayout = (LinearLayout) findViewById(com.realtimeforecast.weather.R.id.rtimellLocation);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(com.realtimeforecast.weather.R.id.rtimedrawer_layout);
        View navigationDrawer = findViewById(com.realtimeforecast.weather.R.id.rtimenavigation_drawer);
        optionLayout = (RelativeLayout) findViewById(com.realtimeforecast.weather.R.id.rtimerl_option_home);
        titleLayout = (LinearLayout) findViewById(com.realtimeforecast.weather.R.id.rtimellTitleToolbar);

        backgroundView = (ImageView) findViewById(com.realtimeforecast.weather.R.id.rtimeivHome);
        locationButton = (ImageView) findViewById(com.realtimeforecast.weather.R.id.rtimeivLocation);
        giftButton = (ImageView) findViewById(com.realtimeforecast.weather.R.id.rtimeiv_gift_home);
        lockIcon = (ImageView) findViewById(com.realtimeforecast.weather.R.id.rtimeiv_lock_home);
        lockLayout = (LinearLayout) findViewById(com.realtimeforecast.weather.R.id.rtimell_lock_home);
        lockText = (TextView) findViewById(com.realtimeforecast.weather.R.id.rtimetv_lock_home);

        toolbar = (Toolbar) findViewById(com.realtimeforecast.weather.R.id.rtimetoolbar);
        toolbar.setNavigationIcon(com.realtimeforecast.weather.R.drawable.ic_menu);
        titleView = (TextView) toolbar.findViewById(com.realtimeforecast.weather.R.id.rtimetvTitle);
        // The title shows the advertisement label until setupViewPager sets it to the first
        // entry's address.
        titleView.setText(getString(com.realtimeforecast.weather.R.string.rtimetxt_advertisement));
        titleView.setSelected(true);
        // Kept hidden until loadGiftAd has a gift interstitial ready.
        giftButton.setVisibility(View.GONE);

        drawerFragment = (NavigationDrawerFrg) getSupportFragmentManager()
                .findFragmentById(com.realtimeforecast.weather.R.id.rtimenavigation_drawer);
        drawerFragment.setLockSettingsListener(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The drawer takes 80% of the screen width, for example 864 px on a 1080 px wide screen.
        int drawerWidth = metrics.widthPixels * 8 / 10;

        navigationDrawer.getLayoutParams().width = drawerWidth;
        if (isUseLocation) {
            locationButton.setVisibility(View.VISIBLE);
        } else {
            locationButton.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.VISIBLE);

        // set up the drawer
        drawerFragment.setUp(com.realtimeforecast.weather.R.id.rtimenavigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            public void onDrawerOpened(View drawerView) {
                // The pager stops taking clicks while the drawer covers it.
                viewPager.setClickable(false);
            }

            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);
            }

            public void onDrawerStateChanged(int newState) {

            }
        });

        // The navigation icon either pops a sub screen or toggles the drawer; see navigateBack.
        toolbar.setNavigationOnClickListener(v -> navigateBack());

        titleLayout.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                // drawerLayout is a static field of the drawer fragment, filled by setUp above.
                if (NavigationDrawerFrg.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    return;
                }
                if (WeatherUtils.isNetworkAvailable(HomeScreen.this)) {

                    Intent intent = new Intent(HomeScreen.this, AddLocaScreen.class);
                    // The result comes back as request code 110; the drawer stays locked closed
                    // until a sub screen is popped.
                    startActivityForResult(intent, 110);
                    NavigationDrawerFrg.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkDialog();
                }
            }
        });

        // Detection takes one of four paths: offline shows the network dialog, a missing
        // permission asks for it, GPS off shows the GPS settings dialog, and otherwise the
        // progress dialog and the location service start.
        locationButton.setOnClickListener(v -> {
            hasWidget = false;
            detectingLocation = true;
            if (WeatherUtils.isNetworkAvailable(this)) {
                prepare();
                if (RuntimePermissions.checkAccessLocationPermission(HomeScreen.this)) {
                    if (isGpsEnabled()) {

                        showProgressDialog(getString(com.realtimeforecast.weather.R.string.rtimealert_detecting_data));
                        startLocationService();
                    } else {
                        showGpsSettingsDialog();
                    }
                } else {
                    prepare();
                    RuntimePermissions.requestLocationPermission(HomeScreen.this);
                }
            } else {
                showNetworkDialog();
            }
        });
        // Online it shows the cached gift ad; offline it opens the Wi-Fi settings, whose return is
        // handled as request code 115.
        giftButton.setOnClickListener(v -> {
            prepare();
            if (WeatherUtils.isNetworkAvailable(this)) {
                showGiftAd();
            } else {
                openWifiSettings();
            }
        });


        // Turning the lock on needs the lock-screen permission; without it the request returns as
        // 1102 in onActivityResult. Turning it off goes through a confirmation dialog.
        lockLayout.setOnClickListener(v -> {
            lockEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", HomeScreen.this);
            AdHolder.adSkipped = false;
            if (!lockEnabled) {
                if (WeatherUtils.hasLockScreenPermission(HomeScreen.this)) {
                    prepare();
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, HomeScreen.this);
                    lockIcon.setImageResource(R.drawable.ic_lock_home);
                    screenCallbacks.onLockSettingsChanged(true, "LOCK_HOME");
                    prepare();
                    Toast.makeText(HomeScreen.this,
                            R.string.rtimemsg_lock_screen_on, Toast.LENGTH_LONG)
                            .show();
                    startLockScreen();
                } else {
                    WeatherUtils.requestLockScreenPermission(HomeScreen.this);
                }
            } else {
                showLockOffDialog();
            }
        });

        // Matches the icon to the stored setting when the views are first built.
        updateLockIcon();

    }

    /**
     * Loads the main, dialog and page banners and the gift interstitial, in that order, when ads
     * are allowed and a network is connected; each load stores its result in AdHolder.
     */
    private void loadAdsIfOnline() {
        if (AdBannerHelper.canShowAds(HomeScreen.this)) {
            prepare();
            if (UtilsLib.isNetworkConnect(HomeScreen.this)) {
                new Thread(() -> {
                    loadBannerMain(getString(R.string.rtimebanner_id_main));
                    loadBannerDialog(getString(R.string.rtimebanner_medium_ad_dialog_retry_0));
                    loadBannerPage(getString(R.string.rtimebanner_medium_ad_page_retry_0));
                    loadGiftAd(getString(R.string.rtimeinter_gift_retry0));
                }).run();
            }
        }

    }

    /**
     * Each call creates a new adapter and page listener over the shared addresses list, so it can
     * run again after the list is rebuilt; any failure, such as an empty list, is logged and
     * leaves the earlier pager.
     */
    private void setupViewPager() {
        try {
            pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addresses);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);

            float density = getResources().getDisplayMetrics().density;
            // The indicator dot radius is 5 dp, for example 15 px at a density of 3.
            pageIndicator.setRadius(5 * density);
            pageChangeListener = new PageChangeListener(viewPager, pagerAdapter, addresses);
            pageIndicator.setOnPageChangeListener(pageChangeListener);

            // With two or more entries the pager opens on item 1, which selectAddressByName maps
            // to the first list entry.
            if (addresses.size() >= 2) {
                viewPager.setCurrentItem(1);
            }
            setTitle(addresses.get(0).getFormatted_address());
            // With a single entry there is no item 1 to move to, so page 0 is refreshed in place.
            if (addresses.size() == 1) {
                pagerAdapter.updateCurrentPage(0);
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


    /**
     * Reached from the timeout, from the ad being dismissed, from the last ad failure, from the ad
     * frequency gate and when ads are off; splashShown keeps the timeout from running it again.
     */
    private void hideSplash() {
        splashShown = true;
        splashView.setVisibility(View.GONE);
        mProgressLoading.setVisibility(View.GONE);
        checkLocationState();
    }

    /**
     * Called once the main banner has loaded, so the current page and any open sub screens can
     * place the new banner.
     */
    private void refreshFragments() {
        if (pagerAdapter != null && viewPager != null) {
            pagerAdapter.onPageSelected(viewPager.getCurrentItem());
        }
        if (forecastFragment != null) {
            forecastFragment.refreshBannerAd();
        }
        if (dailyFragment != null) {
            dailyFragment.refreshBannerAd();
        }
        if (weatherFragment != null) {
            weatherFragment.refreshBannerAd();
        }
    }

    /**
     * Same steps as the connected branch of connectivityReceiver, run by onResume after a change
     * that arrived while the activity was hidden.
     */
    private void reloadAddressesIfConnected() {
        boolean connected = false;
        try {
            connected = WeatherUtils.isNetworkAvailable(this);
        } catch (Exception e) {
        }
        if (connected) {
            if (networkDialog != null && networkDialog.isShowing()) {
                networkDialog.dismiss();
            }
            boolean isUseLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
            prepare();
            Address add = ApplicationModules.getCurrentAddress(this);
            if (add == null && isUseLocation) {
                requestCurrentLocation(true);
            } else {
                prepare();
                List<Address> list = ApplicationModules.getAddressList(this);
                setAddresses(new ArrayList<>(list));
            }
            pendingNetworkRetry = false;
        } else {
            dismissProgressDialog();
        }
    }

    /**
     * The first fill of the list. An IP location request starts when online, location use is on
     * and no stored current address has coordinates; offline with location use on, the network
     * dialog is shown instead.
     */
    private void loadAddressList() {
        addresses.clear();
        prepare();
        addresses.addAll(ApplicationModules.getAddressList(this));
        addAdViewAddress(addresses);
        useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (WeatherUtils.isNetworkAvailable(this) && useCurrentLocation) {
            prepare();
            Address currentAddress = ApplicationModules.getCurrentAddress(this);
            if (currentAddress == null || currentAddress.getGeometry() == null) {
                requestCurrentLocation(true);
            }
        } else if (useCurrentLocation) {
            showNetworkDialog();
        }
    }

    /**
     * Used after the add-location and map screens report a changed list. A first entry marked as
     * current address without coordinates triggers a new IP lookup.
     */
    private void reloadAddressList() {
        addresses.clear();
        prepare();
        addresses.addAll(ApplicationModules.getAddressList(this));
        addAdViewAddress(addresses);
        if (!addresses.isEmpty() && addresses.get(0).isCurrentAddress && (addresses.get(0).getGeometry() == null)) {
            requestCurrentLocation(true);
        }
    }

    private void showGpsSettingsDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(com.realtimeforecast.weather.R.string.rtimetitle_gps_settings);
        alertDialogBuilder.setMessage(com.realtimeforecast.weather.R.string.rtimemsg_gps_settings);
        alertDialogBuilder.setPositiveButton(com.realtimeforecast.weather.R.string.rtimebutton_settings,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Request code 116: on return, onActivityResult starts the service if GPS
                        // is now on, and otherwise falls back to an IP lookup.
                        startActivityForResult(intent, 116);
                    }
                });

        alertDialogBuilder.setNegativeButton(com.realtimeforecast.weather.R.string.rtimebutton_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling during a button detection falls back to an IP lookup;
                        // otherwise the location service is still queued without GPS.
                        if (detectingLocation) {
                            requestCurrentLocation(true);
                        } else {
                            LocaSrv.enqueueWork(HomeScreen.this, new Intent(HomeScreen.this, LocaSrv.class));
                        }
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }


    /**
     * Shown by startLocationService when GPS is on but the system location mode is not high
     * accuracy; its settings button also returns as request code 116.
     */
    private void showLowAccuracyDialog() {
        prepare();
        com.afollestad.materialdialogs.MaterialDialog.Builder alertDialogBuilder = new com.afollestad.materialdialogs.MaterialDialog.Builder(this);
        alertDialogBuilder.content(com.realtimeforecast.weather.R.string.rtimelbl_alert_gps_low_accuracy_mode);
        alertDialogBuilder.cancelable(false);
        alertDialogBuilder.negativeText(com.realtimeforecast.weather.R.string.rtimebutton_cancel);
        alertDialogBuilder.onNegative((dialog, which) -> {
            detectingLocation = false;
            dismissProgressDialog();
        });
        alertDialogBuilder.positiveText(com.realtimeforecast.weather.R.string.rtimesettings);
        alertDialogBuilder.onPositive((dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 116);

        });

        alertDialogBuilder.build().show();
    }

    private void showExitDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(com.realtimeforecast.weather.R.string.rtimemsg_exit_app);
        View mView = getLayoutInflater().inflate(com.realtimeforecast.weather.R.layout.diag_ext_app_2,
                null);
        RelativeLayout containerAds = (RelativeLayout) mView.findViewById(com.realtimeforecast.weather.R.id.rtimell_ads_container_exit);
        // The dialog banner loaded by loadBannerDialog is placed inside the exit dialog's
        // container.
        AdBannerHelper.showBanner(HomeScreen.this, containerAds, AdHolder.dialogBannerView);
        ab.setView(mView);
        ab.setPositiveButton(com.realtimeforecast.weather.R.string.rtimebtn_yes, (dialog, which) -> {
            // exitDialog is assigned before show, so the button can dismiss it by the field.
            exitDialog.dismiss();
            finishDelayed();
        });

        ab.setNegativeButton(com.realtimeforecast.weather.R.string.rtimebtn_no, (dialog, which) -> dialog.cancel());
        exitDialog = ab.create();
        exitDialog.show();
    }


    private void maybeShowInterstitial() {
        if (AdBannerHelper.canShowAds(HomeScreen.this)) {
            // maybeShowInterstitial is called from onBack after a sub screen is popped; the
            // counter advances only while ads are allowed.
            if (adCounter == 0 || (adCounter % 3 == 0)) {
                if(interstitialAd !=null) {
                    interstitialAd.show(HomeScreen.this);
                }
            }
            adCounter++;
        }
    }

    private void showLockOffDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(com.realtimeforecast.weather.R.string.rtimetxt_off_lock_screen);
        alertDialogBuilder.setPositiveButton(getString(com.realtimeforecast.weather.R.string.rtimetxt_turn_off),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prepare();
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, HomeScreen.this);
                        lockIcon.setImageResource(R.drawable.ic_unlock_home);
                        // Turning the lock off updates the stored setting, the icon and the
                        // callbacks, then stops the service; the keep button does nothing.
                        screenCallbacks.onLockSettingsChanged(false, "LOCK_HOME");
                        stopLockService();
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(com.realtimeforecast.weather.R.string.rtimetxt_keep),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    private void showNetworkDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.rtimenetwork_not_found);
        alertDialogBuilder.setMessage(R.string.rtimemsg_network_setttings);
        alertDialogBuilder.setPositiveButton(R.string.rtimebutton_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openWifiSettings();
                dialog.dismiss();
            }

        });
        alertDialogBuilder.setNegativeButton(R.string.rtimebutton_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling ends a button detection, so a later list load does not jump
                        // to item 1.
                        detectingLocation = false;
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.setCancelable(false);
        // Stored so connectivityReceiver, reloadAddressesIfConnected and the 115 result can
        // dismiss it once a connection is back.
        networkDialog = alertDialogBuilder.create();
        networkDialog.show();
    }

    /**
     * Fallback after a failed IP lookup: shows the list saved by Preference, or the current list
     * if none was saved, with the ad entry appended.
     */
    private void loadSavedAddresses() {
        try {
            dismissProgressDialog();
            ArrayList<Address> savedAddresses = Preference.getAddressList(this);
            if (savedAddresses != null) {
                addresses.clear();
                addresses.addAll(savedAddresses);
            }
            addAdViewAddress(addresses);
            setupViewPager();

        } catch (Exception e) {
        }
    }

    /**
     * Resets splashShown so the timeout posted below hides the splash only if nothing else has.
     */
    private void showSplashWithTimeout() {
        splashView.setVisibility(View.VISIBLE);
        mProgressLoading.setVisibility(View.VISIBLE);
        splashShown = false;

        // Hide the splash if it is still showing after the delay
        new Handler().postDelayed(() -> {
            if (!splashShown) {
                hideSplash();
            }
        }, splashDelayMs);
    }


    private void startLockScreen() {
        // The service starts right away; the location permission check is posted to run after the
        // current message.
        startService(new Intent(this, LockScrSrv.class));
        new Handler().postDelayed(() -> {
            LocationPermissionHelper permissionHelper = LocationPermissionHelper.getInstance();
            prepare();
            if (!permissionHelper.hasLocationPermission(this)) {
                prepare();
                permissionHelper.requestPermission(this);
            }
        },0);
    }

    private void updateLockIcon() {
        lockEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        if (lockEnabled) {
            lockIcon.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockIcon.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    private void stopLockService() {
        stopService(new Intent(this, LockScrSrv.class));
    }

    /**
     * Each title change first ellipsizes the end; removeCallbacks restarts the 3 s wait, so fast
     * title changes lead to a single marquee switch.
     */
    public void startMarquee() {
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setFocusable(true);
        if (marqueeHandler == null)
            marqueeHandler = new Handler();
        marqueeHandler.removeCallbacks(marqueeRunnable);
        marqueeHandler.postDelayed(marqueeRunnable, 3000);
    }

    public void navigateBack() {
        try {

            // popBackStack is asynchronous, so the count read below still includes the entry being
            // popped: a count of 2 leaves one sub screen and keeps the back icon, while a count of
            // 1 returns to the home state.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);

                // backgroundResId holds the last image set by setBackgroundImage, so the home
                // background comes back after a sub screen.
                backgroundView.setBackgroundResource(backgroundResId);

                WeatherUtils.setScreenActive(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setToolbarIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFrg.drawerLayout
                            .setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setBackgroundForSearch(false);
                    setToolbarIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButtons();
                    setTitle(titleText);
                    setLocationUnclickable(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // With no sub screen open, the toolbar icon opens or closes the drawer.
                if (NavigationDrawerFrg.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    NavigationDrawerFrg.drawerLayout.closeDrawer(NavigationDrawerFrg.drawerView);
                } else {
                    NavigationDrawerFrg.drawerLayout
                            .openDrawer(NavigationDrawerFrg.drawerView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the gift interstitial only if loadGiftAd stored one, and hides the button because the
     * ad is used up.
     */
    public void showGiftAd() {
        if (AdBannerHelper.canShowAds(HomeScreen.this)) {
            prepare();
            if (UtilsLib.isNetworkConnect(HomeScreen.this)) {
                if (AdHolder.giftInterstitial != null && AdBannerHelper.canShowAds(HomeScreen.this)) {
                    AdHolder.giftInterstitial.show(HomeScreen.this);
                    giftButton.setVisibility(View.GONE);
                }
            }
        }
    }

    public void openMap() {
        if (pagerAdapter != null)
            try {
                // addressIndexAt turns the pager position into an index in the addresses list.
                int currentItem = pagerAdapter.addressIndexAt(viewPager
                        .getCurrentItem());
                if (addresses != null) {
                    // An empty list is reloaded from storage before indexing, with the ad entry
                    // appended.
                    if (addresses.size() == 0) {
                        prepare();
                        List<Address> addresses_temp = ApplicationModules.getAddressList(this);
                        addresses.clear();
                        addresses.addAll(addresses_temp);
                        addAdViewAddress(addresses);
                    }
                }
                Address address = addresses.get(currentItem);
                // A missing address or missing coordinates falls back to latitude 0 and longitude
                // 0, so the map still opens.
                if (address == null || address.getGeometry() == null
                        || address.getGeometry().getLocation() == null) {
                    if (address == null) {
                        address = new Address();
                    }
                    Location location = new Location(0, 0);
                    address.setGeometry(new Geometry(location));
                }

                String txtLocation = "";
                try {
                    txtLocation = addresses.get(currentItem).getFormatted_address();


                    // The last entry is the ad entry. Landing on it, or on any ad entry while an
                    // address exists, opens the map on the first list entry instead.
                    if (currentItem == addresses.size() - 1
                            || (address.isAdView() && addresses.size() >= 2)) {

                        address = addresses.get(0);
                        txtLocation = addresses.get(0).getFormatted_address();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                prepare();
                Intent intent = new Intent(this,
                        MapScreen.class);
                intent.putExtra("ADDRESS_NAME", txtLocation);
                intent.putExtra("ADDRESS_LAT", address.getGeometry().getLocation().getLat());
                intent.putExtra("ADDRESS_LNG",
                        address.getGeometry().getLocation().getLng());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 888: onActivityResult selects the address the map returns.
                startActivityForResult(intent, 888);

            } catch (Exception e) {
                DebugLog.loge(e);
            }
    }



    public boolean startLocationService() {
        // The low-accuracy dialog only prompts; the work is queued to LocaSrv either way, and the
        // method returns true in every case.
        if (!isLocationEnabled() && isGpsEnabled()) {
            showLowAccuracyDialog();
        }
        LocaSrv.enqueueWork(this, new Intent(this, LocaSrv.class));
        return true;
    }

    public void openAddLocation() {
        Intent intent = new Intent(this, AddLocaScreen.class);
        startActivityForResult(intent, 110);
        // The same entry point as the title click and drawer item 0, without the network check.
        NavigationDrawerFrg.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        boolean isUseLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // 115 is the return from the Wi-Fi settings. If online, any network dialog is closed and
        // either the current page is refreshed or the location is requested; if still offline, the
        // dialog is shown again.
        if (requestCode == 115) {
            Address add = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkAvailable(this)) {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }
                prepare();
                if (LocationPermissionHelper.hasLocationPermission(this) && isUseLocation && !isGpsEnabled() && firstSettings) {
                    showGpsSettingsDialog();
                }
                // Nothing more is needed when the current address already has coordinates or
                // location use is off, so only the visible page is refreshed.
                if ((add != null && add.getGeometry() != null) || !isUseLocation) {
                    if (pagerAdapter != null)
                        pagerAdapter.updateCurrentPage(viewPager.getCurrentItem());
                } else {
                    prepare();
                    // A provider and permission allow the location service; otherwise the location
                    // comes from the IP lookup.
                    if (WeatherUtils.hasLocationProvider(this)) {
                        prepare();
                        if (LocationPermissionHelper.hasLocationPermission(this)) {
                            startLocationService();
                        } else {
                            requestCurrentLocation(true);
                        }
                    } else {
                        requestCurrentLocation(true);
                    }
                }
            } else {
                showNetworkDialog();
            }
        }
        // 110 is the add-location screen; only RESULT_OK is handled, and the list is rebuilt when
        // it reports a change before the returned address is selected.
        if (resultCode == Activity.RESULT_OK && requestCode == 110) {

            updateLocationButtons();

            if (result.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddressList();
                setupViewPager();
            }
            if (result.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectAddressByName(result.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }
        // 116 is the return from the location settings and is handled for any result code.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgressDialog(getString(com.realtimeforecast.weather.R.string.rtimealert_detecting_data));
                startLocationService();
            } else {
                requestCurrentLocation(true);
            }
        }

        // 1102 is the return from the lock-screen permission request; the icon is synced at the
        // end in both branches.
        if (requestCode == 1102) {
            if (!WeatherUtils.hasLockScreenPermission(this)) {
                // Overlay permission has not been granted
                screenCallbacks.onLockSettingsChanged(false, "LOCK_HOME");
            } else {
                prepare();
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, HomeScreen.this);
                lockIcon.setImageResource(R.drawable.ic_lock_home);
                screenCallbacks.onLockSettingsChanged(true, "LOCK_HOME");
                prepare();
                Toast.makeText(this, R.string.rtimemsg_lock_screen_on, Toast.LENGTH_LONG)
                        .show();
                startLockScreen();
            }
            updateLockIcon();
        }
        // 888 is the map screen; it can report a changed list and the address to select.
        if (resultCode == Activity.RESULT_OK && requestCode == 888) {
            if (result.getExtras() != null && result.getExtras().containsKey("ADDRESS_NAME")) {
                if (result.getExtras().containsKey("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    reloadAddressList();
                    setupViewPager();
                }
                selectAddressByName(result.getExtras().getString("ADDRESS_NAME"));
            }
        }
    }

    public void onBack() {
        try {

            // Back is ignored while the splash loading overlay is up.
            if (mProgressLoading != null && mProgressLoading.getVisibility() == View.VISIBLE) {
                return;
            }
            // Popping a sub screen restores the home state: the pager, the options, the menu icon,
            // the saved title and an unlocked drawer, and it may show the every-third
            // interstitial.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                try {
                    forecastFragment =  null;
                    dailyFragment = null;
                    weatherFragment = null;
                }catch (Exception e){
                    e.printStackTrace();
                }
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                maybeShowInterstitial();
                WeatherUtils.setScreenActive(HomeScreen.this, false);
                NavigationDrawerFrg.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                setBackgroundForSearch(false);
                setTitle(titleText);
                setToolbarIcon(getResources().getDrawable(R.drawable.ic_menu));
                updateLocationButtons();
                optionLayout.setVisibility(View.VISIBLE);
                setLocationUnclickable(false);

                if (pagerAdapter != null && viewPager != null) {
                    pagerAdapter.onPageSelected(viewPager.getCurrentItem());
                }
            } else if (NavigationDrawerFrg.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                NavigationDrawerFrg.drawerLayout.closeDrawer(NavigationDrawerFrg.drawerView);
            } else {
                // adState 0 with a loaded ad means the open-app interstitial was loaded but not
                // shown at start; it is shown now, and state 2 makes its dismissal open the exit
                // dialog.
                if (interstitialAd != null && adState == 0 && AdBannerHelper.canShowAds(this)) {
                    adState = 2;
                    interstitialAd.show(this);
                    return;
                }
                // When ExitHelper takes over the exit, the activity polls it before finishing;
                // otherwise the exit dialog is shown.
                if (ExitHelper.handleExit(this, 1, AdHolder.exitAppData, getString(com.realtimeforecast.weather.R.string.rtimeapp_name))) {
                    scheduleWaitForExit();
                } else {
                    getSharedPreferences("com.realtimeforecast.weather.EXIT_APP_PREF", Context.MODE_PRIVATE);
                    exitApplication();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means the fragment manager restores no earlier
        // fragments, so the pager and drawer are built fresh.
        super.onCreate(null);
        setContentView(com.realtimeforecast.weather.R.layout.screen_home);


        ButterKnife.bind(this);
        locationRequester = new LocationFetcher(this);
        hasWidget = this.getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);

        firstSettings = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);
        // All four receivers are unregistered in onDestroy.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(locationReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(unlockReceiver, new IntentFilter("com.realtimeforecast.weather.unlock"));
        initViews();
        // Read after initViews; both ad posts below depend on it.
        networkConnected = WeatherUtils.isNetworkAvailable(HomeScreen.this);

        // The open-app interstitial loads only when AppState.initGeneral is false and ads are
        // allowed; otherwise the splash ends through the timeout.
        if (!AppState.initGeneral && AdBannerHelper.canShowAds(this)) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (networkConnected) {
                        loadInterstitialOpenApp(getString(R.string.rtimeinterstitial_open_app_retry_0));
                    }

                }
            }, 0);
        }
        // Started after the ad load is posted; the timeout is the fallback if no ad callback hides
        // the splash.
        showSplashWithTimeout();
        loadFamousCities();
        instance = this;
        connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        WeatherUtils.applyBackground(this, com.realtimeforecast.weather.R.drawable.bg1, backgroundView);
        clearOldHourlyData();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (networkConnected) {
                    loadAdsIfOnline();
                }

            }
        }, 0);

        new Handler().post(() -> {
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", HomeScreen.this)) {
                NotificationUtils.showOngoingNotification(HomeScreen.this);
            }
        });


        // After one second, and only if the activity is still running, the backup widget alarm is
        // registered or cancelled as WeatherUtils decides.
        new Handler().postDelayed(() -> {
            if (!isFinishedState()) {
                if (WeatherUtils.isWidgetAlarmNeeded(HomeScreen.this)) {
                    BackupUpdateWidgetRecver.registerAlarm(HomeScreen.this);
                } else {
                    BackupUpdateWidgetRecver.cancelAlarm(HomeScreen.this);
                }
            }

        }, 1000);
        AppStartup.start(HomeScreen.this);
    }



    @Override
    protected void onDestroy() {
        // Cleared before unregistering so location callbacks that arrive during teardown skip
        // their UI work.
        notDestroyed = false;
        unregisterReceiver(locationReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(unlockReceiver);
        if (instance == this) {
            instance = null;
            drawerFragment = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with activityResumed in onResume; connectivityReceiver and onResume read this
        // visibility flag.
        BasApp.activityPaused();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RuntimePermissions.REQUEST_CODE_LOCATION) {
            boolean hasPermission = false;
            // Any granted entry counts as having the location permission.
            for (int ret : grantResults) {
                if (ret == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true;
                    break;
                }
            }
            if (hasPermission) {
                // With permission but GPS off, the settings dialog is shown and the first-run flag
                // is stored as false; with GPS on, the service starts.
                if (!isGpsEnabled()) {
                    showGpsSettingsDialog();
                    prepare();
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, this);
                } else {
                    startLocationService();
                }
            } else {
                // Denial ends a button detection and falls back to the IP lookup, which itself
                // runs only when online with location use on.
                detectingLocation = false;
                requestCurrentLocation(true);
            }
        } else if (requestCode == 1010) {
            // 1010 is the phone-state request; a denial shows a toast only when the system would
            // still show the rationale.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    UtilsLib.showToast(this, getString(R.string.rtimelbl_alert_phone_state_permission_denied));
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restart the activity when the locale changed while it was in the background
        if (restartRequested) {
            Intent intent = new Intent(this, HomeScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume only starts the clock; a refresh needs at least a minute to have
        // passed.
        if (lastUpdateTime == 0)
            lastUpdateTime = System.currentTimeMillis();
        // Visibility is read before activityResumed below, so this branch runs on each return to
        // the foreground.
        if (!BasApp.isActivityVisible()) {
            if (pendingNetworkRetry) {
                reloadAddressesIfConnected();
            }
            // Away for more than 60000 ms, for example 90 s, the current page reloads and the
            // clock restarts; shorter absences do nothing.
            if (System.currentTimeMillis() - lastUpdateTime > 60000) {
                if (pagerAdapter != null) {
                    lastUpdateTime = System.currentTimeMillis();
                    pagerAdapter.refreshPageAt(viewPager.getCurrentItem());
                }
            }
        }
        BasApp.activityResumed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shows the ongoing notification 5 s after each start when the setting is on.
        new Handler().postDelayed(() -> {
            showOngoingNotification();
        }, 5000);
    }

    @Override
    protected void onStop() {
        // Marks the screen as not active for WeatherUtils when the activity stops.
        WeatherUtils.setScreenActive(HomeScreen.this, false);
        super.onStop();
    }


    /**
     * Parses to a JsonObject and then maps it to LocationNetwork; malformed JSON is printed and
     * null is returned.
     */
    private LocationNetwork parseLocationNetwork(String json) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            Type t = new TypeToken<LocationNetwork>() {
            }.getType();
            LocationNetwork network = gson.fromJson(jsonObject, t);
            return network;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }


    /**
     * Finds the first entry whose formatted address matches, ignoring case, and shows pager item i
     * + 1, so entry 0 is item 1. No match leaves the page as it is, and an entry without a name
     * throws and is caught.
     */
    private void selectAddressByName(String selectedAddress) {
        try {

            if (viewPager == null)
                return;
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).getFormatted_address()
                        .equalsIgnoreCase(selectedAddress)) {
                    viewPager.setCurrentItem(i + 1);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgressDialog(String message) {
        try {
            // The old dialog is closed first, so progressDialog refers to at most one open dialog;
            // the new one can be cancelled by back or by touching outside it.
            dismissProgressDialog();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showOngoingNotification() {
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", HomeScreen.this)) {
            NotificationUtils.showOngoingNotification(this);
        }
    }


    public void exitApplication() {
        showExitDialog();
    }

    /**
     * The 200 ms delay lets the views settle before navigateBack opens the drawer for the settings
     * request.
     */
    public void checkOpenSettingsExtra(){
        if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")){
            openSettingsRequested = true;
        }

        new Handler().postDelayed(() -> {
            if(openSettingsRequested){
                navigateBack();
            }

        },200);
    }

    public TextView getLockText() {
        return lockText;
    }

    /**
     * Opens the Wi-Fi settings only when there is no connected network and reports whether it did;
     * the return comes back as request code 115.
     */
    public boolean openWifiSettings() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null
                && activeNetwork.isConnected();
        if (!isConnected) {
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
            return true;
        }
        return false;
    }

    /**
     * On KitKat and later, true only in high-accuracy mode; battery-saving and device-only modes
     * count as not enabled. Older versions accept any allowed provider.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                prepare();
                locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF
                    && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            prepare();
            String locationProviders = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Reports only the GPS provider; network location does not count here.
     */
    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The back key runs onBack through onBackRequested before the base class handles it.
     */
    @Override
    public boolean handleBackKey() {
        onBackRequested();
        return super.handleBackKey();
    }

    @Override
    public synchronized void onBackRequested() {
        onBack();
    }

    /**
     * On an io thread, seeds the famous-city store from the Famous_Cities asset when the store is
     * empty; errors are logged on the main thread and the result is not used.
     */
    public void loadFamousCities() {
        io.reactivex.Observable.create(emitter -> {
                    try {
                        List<FamousCity> cities = ApplicationModules.getInstants().getFamousCities(HomeScreen.this);
                        if (cities == null || cities.isEmpty()) {
                            String json = WeatherUtils.readAsset(this, "Famous_Cities");
                            FamousCityStore.saveCities(this, json);
                        }
                        emitter.onNext(true);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        emitter.onError(ex);
                    }

                    emitter.onComplete();
                }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> {

                }, throwable -> DebugLog.loge(throwable.getMessage()));


    }





    /**
     * The button stays hidden unless an ad loads. PreferenceHelper limits how often a gift ad may
     * be shown; a failure retries once with the retry1 id, and a second failure clears the ad and
     * resets the counter.
     */
    private void loadGiftAd(String adsId) {

        giftButton.setVisibility(View.GONE);
        if (AdBannerHelper.canShowAds(HomeScreen.this)) {
            prepare();
            if (UtilsLib.isNetworkConnect(HomeScreen.this)) {
                prepare();
                if (!PreferenceHelper.canShowAdsGift(HomeScreen.this)) {
                    DebugLog.loge("RETURN when previous show Gift less than 2 minutes");
                    return;
                }


                AdBannerHelper.loadInterstitial(HomeScreen.this, adsId, new AdBannerHelper.AdLoadCallback() {
                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                        // A load that finishes after the activity is finished is dropped.
                        if (isFinishedState()) return;
                        AdHolder.giftInterstitial = ad;
                        HomeScreen.this.giftButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailed() {
                        DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadInterstitialGift: " + HomeScreen.this.giftRetryCount + "\n---");
                        if (isFinishedState()) return;
                        if (HomeScreen.this.giftRetryCount < 1) {
                            HomeScreen.this.giftRetryCount++;
                            if (HomeScreen.this.giftRetryCount == 1) {
                                loadGiftAd(getString(R.string.rtimeinter_gift_retry1));
                            }
                        } else {
                            AdHolder.giftInterstitial = null;
                            HomeScreen.this.giftRetryCount = 0;
                            HomeScreen.this.giftButton.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAdShown() {
                        prepare();
                        // The show time is saved so canShowAdsGift can block the next gift ad for
                        // a while.
                        PreferenceHelper.saveTimeShowAdsGift(HomeScreen.this, System.currentTimeMillis());
                    }

                    @Override
                    public void onAdDismissed() {
                        AdHolder.giftInterstitial = null;
                    }
                });
            }
        }
    }

    /**
     * Decides how the splash ends. A blocked or disabled ad hides it at once, a loaded ad is shown
     * over it, and three failed loads hide it.
     */
    private void loadInterstitialOpenApp(String adsId) {
        if (AdBannerHelper.canShowAds(HomeScreen.this)) {
            com.google.android.gms.ads.MobileAds.initialize(HomeScreen.this);
            com.google.android.gms.ads.MobileAds.setAppMuted(true);
            prepare();
            // The show-time gate from saveTimeShowAdsOPA can skip the ad; the splash is hidden
            // right away in that case.
            if (!PreferenceHelper.canShowAdsOPA(HomeScreen.this)) {
                DebugLog.loge("RETURN when previous show OPA less than 10 minutes");
                hideSplash();
                return;
            }

            adState = 0;

            AdBannerHelper.loadInterstitial(HomeScreen.this, adsId, new AdBannerHelper.AdLoadCallback() {
                @Override
                public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                    if (isFinishedState()) return;
                    HomeScreen.this.interstitialAd = ad;
                    // The ad is shown over the splash only while the splash is still up and the
                    // activity is in the foreground; if not, it stays in interstitialAd with
                    // adState 0 for onBack.
                    if (!splashShown && isForeground) {
                        splashShown = true;
                        adState = 1;
                        interstitialAd.show(HomeScreen.this);
                        adShown = true;
                    }
                }

                @Override
                public void onAdFailed() {
                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadInterstitialOPA: " + HomeScreen.this.openAppRetry + "\n---");
                    if (isFinishedState()) return;
                    // The first failure moves the counter from 0 to 1 and loads retry_1, and the
                    // second moves it to 2 and loads retry_2. A third failure finds 2, resets the
                    // counter, clears the ad and hides the splash.
                    if (HomeScreen.this.openAppRetry < 2) {
                        HomeScreen.this.openAppRetry++;
                        if (HomeScreen.this.openAppRetry == 1) {
                            loadInterstitialOpenApp(getString(R.string.rtimeinterstitial_open_app_retry_1));
                        } else if (HomeScreen.this.openAppRetry == 2) {
                            loadInterstitialOpenApp(getString(R.string.rtimeinterstitial_open_app_retry_2));
                        }
                    } else {
                        HomeScreen.this.interstitialAd = null;
                        HomeScreen.this.openAppRetry = 0;
                        if (!splashShown) {
                            hideSplash();
                        }
                    }
                }

                @Override
                public void onAdShown() {
                    prepare();
                    PreferenceHelper.saveTimeShowAdsOPA(HomeScreen.this, System.currentTimeMillis());
                }

                @Override
                public void onAdDismissed() {
                    // Dismissal clears the ad; state 1 ends the splash and state 2 continues to
                    // the exit dialog.
                    HomeScreen.this.interstitialAd = null;
                    if (adState == 1) {
                        hideSplash();
                    } else if (adState == 2) {
                        exitApplication();
                    }
                }
            });
        } else {
            hideSplash();
        }
    }

    /**
     * Loads the exit dialog's banner into AdHolder.dialogBannerView, with two retries using
     * alternate ad unit ids.
     */
    private void loadBannerDialog(String adsId) {
        if (AdBannerHelper.canShowAds(this)) {
            prepare();
            if (UtilsLib.isNetworkConnect(this)) {
                prepare();
                AdHolder.dialogBannerView = AdBannerHelper.loadBanner(this, adsId, new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError i) {
                        super.onAdFailedToLoad(i);
                        if (AdHolder.dialogBannerView != null) {
                            AdHolder.dialogBannerView.setVisibility(View.GONE);
                        }
                        DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerDialogQuitApp: " + HomeScreen.this.bannerDialogRetry + "\n---");
                        if (HomeScreen.this.bannerDialogRetry < 2) {
                            // The failed view is taken out of its parent because the retry
                            // replaces AdHolder.dialogBannerView with a new view.
                            if (AdHolder.dialogBannerView != null && AdHolder.dialogBannerView.getParent() != null) {
                                ((ViewGroup) AdHolder.dialogBannerView.getParent()).removeView(AdHolder.dialogBannerView);
                            }
                            HomeScreen.this.bannerDialogRetry++;
                            if (HomeScreen.this.bannerDialogRetry == 1) {
                                loadBannerDialog(getString(R.string.rtimebanner_medium_ad_dialog_retry_1));
                            } else if (HomeScreen.this.bannerDialogRetry == 2) {
                                loadBannerDialog(getString(R.string.rtimebanner_medium_ad_dialog_retry_2));
                            }
                        } else {
                            HomeScreen.this.bannerDialogRetry = 0;
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        HomeScreen.this.bannerDialogRetry = 0;
                        if (AdHolder.dialogBannerView != null) {
                            AdHolder.dialogBannerView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // Keeps the banner's children from taking focus inside the exit dialog.
                AdHolder.dialogBannerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
        }
    }

    /**
     * Unlike the other banners it skips the network check. On success it also calls
     * refreshFragments, so visible pages pick up the banner.
     */
    private void loadBannerMain(String adsId) {


        if (AdBannerHelper.canShowAds(this)) {
            prepare();
            AdHolder.mainBannerView = AdBannerHelper.loadBannerView(this, adsId, new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError i) {
                    super.onAdFailedToLoad(i);
                    if (AdHolder.mainBannerView != null) {
                        AdHolder.mainBannerView.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAds: " + HomeScreen.this.bannerMainRetry + "\n---");
                    // Two retries, with the retry_1 and retry_2 ids; after the last one the
                    // counter goes back to 0 and the banner stays hidden.
                    if (HomeScreen.this.bannerMainRetry < 2) {
                        if (AdHolder.mainBannerView != null && AdHolder.mainBannerView.getParent() != null) {
                            ((ViewGroup) AdHolder.mainBannerView.getParent()).removeView(AdHolder.mainBannerView);
                        }
                        HomeScreen.this.bannerMainRetry++;
                        if (HomeScreen.this.bannerMainRetry == 1) {
                            loadBannerMain(getString(R.string.rtimebanner_id_main_retry_1));
                        } else if (HomeScreen.this.bannerMainRetry == 2) {
                            loadBannerMain(getString(R.string.rtimebanner_id_main_retry_2));
                        }
                    } else {
                        HomeScreen.this.bannerMainRetry = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    HomeScreen.this.bannerMainRetry = 0;
                    if (AdHolder.mainBannerView != null) {
                        AdHolder.mainBannerView.setVisibility(View.VISIBLE);
                    }
                    refreshFragments();
                }
            });
        }
    }

    /**
     * Loads the banner used on the pager pages into AdHolder.pageBannerView, with the same
     * two-retry scheme as the dialog banner.
     */
    private void loadBannerPage(String adsId) {

        if (AdBannerHelper.canShowAds(this)) {
            prepare();
            if (UtilsLib.isNetworkConnect(this)) {
                prepare();
                AdHolder.pageBannerView = AdBannerHelper.loadBanner(this, adsId, new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError i) {
                        super.onAdFailedToLoad(i);
                        if (AdHolder.pageBannerView != null) {
                            AdHolder.pageBannerView.setVisibility(View.GONE);
                        }
                        DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAdsPage: " + HomeScreen.this.bannerPageRetry + "\n---");
                        if (HomeScreen.this.bannerPageRetry < 2) {
                            if (AdHolder.pageBannerView != null && AdHolder.pageBannerView.getParent() != null) {
                                ((ViewGroup) AdHolder.pageBannerView.getParent()).removeView(AdHolder.pageBannerView);
                            }
                            HomeScreen.this.bannerPageRetry++;
                            if (HomeScreen.this.bannerPageRetry == 1) {
                                loadBannerPage(getString(R.string.rtimebanner_medium_ad_page_retry_1));
                            } else if (HomeScreen.this.bannerPageRetry == 2) {
                                loadBannerPage(getString(R.string.rtimebanner_medium_ad_page_retry_2));
                            }
                        } else {
                            HomeScreen.this.bannerPageRetry = 0;
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        HomeScreen.this.bannerPageRetry = 0;
                        if (AdHolder.pageBannerView != null) {
                            AdHolder.pageBannerView.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // Keeps the banner's children from taking focus, so focus stays with the page.
                AdHolder.pageBannerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
        }
    }





    /**
     * Starts an IP location lookup through LocationFetcher, whose result arrives in
     * onLocationSuccess or onLocationFailed. It does nothing while a lookup is running, when
     * offline, or when location use is off.
     */
    private void requestCurrentLocation(boolean isShowProgress) {

        if (this.locationRequester.isRunning()) {
            return;
        }

        if (WeatherUtils.isNetworkAvailable(this) && PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {

            DebugLog.loge("requestLocationIP");
            if (isShowProgress) {
                showProgressDialog(getString(com.realtimeforecast.weather.R.string.rtimealert_detecting_data));
            }
            prepare();
            this.locationRequester.requestCurrentLocation(HomeScreen.this);
        }

    }

    public void setScreenCallbacks(ScreenCallbacks callbacks) {
        this.screenCallbacks = callbacks;
    }

    /**
     * Sets both the location row and the title row clickable or not; same effect as
     * enableLocationClicks with the flag inverted.
     */
    public void setLocationUnclickable(boolean unclickable) {

        if (unclickable) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    /**
     * The ad entry is appended to the given list before it is copied into addresses. A null list
     * changes nothing, because addAdViewAddress then works on a local list only.
     */
    public void setAddresses(ArrayList<Address> add) {
        addAdViewAddress(add);
        if (add != null) {
            addresses.clear();
            addresses.addAll(add);
            setupViewPager();
            if (hasWidget)
                selectAddressByName(widgetLocation);
        }
    }

    /**
     * Sets the navigation icon of the toolbar.
     *
     * @param icon
     */
    public void setToolbarIcon(Drawable icon) {
        toolbar.setNavigationIcon(icon);
    }

    /****
     * Set background for search
     *
     * @param isSearching If it is searching, use the search background
     */
    public void setBackgroundForSearch(boolean isSearching) {
        // When not searching, the last image from setBackgroundImage is restored, or bg1 when none
        // has been set yet (backgroundResId is 0).
        if (!isSearching) {
            if (backgroundResId != 0) {
                backgroundView.setBackgroundResource(backgroundResId);
            } else {
                backgroundView.setBackgroundResource(com.realtimeforecast.weather.R.drawable.bg1);
            }
        } else {
            backgroundView.setBackgroundResource(com.realtimeforecast.weather.R.drawable.bg_search_location);
        }
    }

    public void enableLocationClicks(boolean isEnable) {
        locationLayout.setClickable(isEnable);
        titleLayout.setClickable(isEnable);
    }

    /****
     * Show background imageview only, hiding the location button, pager and options
     *
     * @param resIdBackground
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showBackgroundOnly(int resIdBackground) {
        backgroundView.setBackgroundResource(resIdBackground);
        locationButton.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        optionLayout.setVisibility(View.GONE);

    }

    /**
     * Keeps the title in titleText so navigateBack and onBack can restore it after a sub screen.
     */
    public void setTitle(String title) {
        titleView.setText(title);
        startMarquee();
        titleText = title;
    }

    /***
     * Set the background image; if isSetDefault is true, use the default picture
     *
     * @param resId
     * @param isSetDefault
     */
    public void setBackgroundImage(int resId, boolean isSetDefault) {
        // The chosen resource is also stored in backgroundResId for setBackgroundForSearch and
        // navigateBack.
        if (isSetDefault) {
            backgroundResId = com.realtimeforecast.weather.R.drawable.nobg;
            backgroundView.setImageResource(com.realtimeforecast.weather.R.drawable.nobg);
        } else {
            backgroundResId = resId;
            backgroundView.setImageResource(resId);

        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Item 0 opens the add-location screen when online, and item 1 shows pager item 1, the
        // first list entry.
        if (position == 0) {

            if (WeatherUtils.isNetworkAvailable(HomeScreen.this)) {
                Intent intent = new Intent(HomeScreen.this, AddLocaScreen.class);
                startActivityForResult(intent, 110);
                NavigationDrawerFrg.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            } else {
                showNetworkDialog();
            }
        } else if (position == 1) {
            viewPager.setCurrentItem(1);

        }
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        super.onErrorResponse(error);
        // Closes any progress dialog after the network error is passed to the base class.
        dismissProgressDialog();
    }

    @Override
    public void onLocationFailed(LocationSource source, int reason, String message) {
        super.onLocationFailed(source, reason, message);
        // Only a failed IP lookup is handled here, and only while the activity is alive; with no
        // stored address that has coordinates, the saved list is shown and the failure message
        // appears as a toast.
        if (source.equals(LocationSource.CURRENT_LOCATION_IP) && notDestroyed) {
            dismissProgressDialog();
            Type type = new TypeToken<Address>() {
            }.getType();
            prepare();
            Address currentAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
            if (currentAddress == null || currentAddress.getGeometry() == null) {
                loadSavedAddresses();
                UtilsLib.showToast(this, message);
            }
        }
    }

    /**
     * Moves the first ad entry found to the end of the list, or appends a new one labeled with the
     * advertisement string; for example [A, Ad, B] becomes [A, B, Ad] and [A] becomes [A, Ad].
     * Only that first ad entry is moved.
     */
    private void addAdViewAddress(ArrayList<Address> mAddresses) {
        try {
            if (mAddresses == null) {
                mAddresses = new ArrayList<Address>();
            }
            Address toBeRemoved = null;
            for (int i = 0; i < mAddresses.size(); i++) {
                Address address = mAddresses.get(i);
                if (address.isAdView()) {
                    toBeRemoved = address;
                    mAddresses.remove(i);
                    break;
                }
            }

            if (toBeRemoved != null)
                mAddresses.add(toBeRemoved);
            else
                mAddresses.add(new Address(getString(com.realtimeforecast.weather.R.string.rtimetxt_advertisement), true));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


    @Override
    public void onLocationSuccess(LocationSource source, String response, String extra) {
        super.onLocationSuccess(source, response, extra);
        try {
            if (source.equals(LocationSource.CURRENT_LOCATION_IP) && notDestroyed) {
                // A response containing country_code is treated as a usable lookup; any running
                // CurrentLocationTask is cancelled so the newer result wins.
                if (response.contains("country_code")) {
                    locationButton.setVisibility(View.VISIBLE);
                    if(currentLocationTask!=null) {
                        currentLocationTask.cancel(true);
                        currentLocationTask = null;
                    }
                    currentLocationTask = new CurrentLocationTask(response);
                    currentLocationTask.execute("");
                }
            }
        }catch (Exception e){
        }
    }

    /**
     * Switch to another fragment, by the given one
     *
     * @param fragment
     * @param isToObackStack If it is a screen, add it into backstack and navigate
     *                       it when press back button
     */
    public void showFragment(Fragment fragment, boolean isToObackStack) {
        // Replaces the fragment container's content; with the back-stack flag set, onBack and
        // navigateBack can pop it. Commit failures are ignored.
        try {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(com.realtimeforecast.weather.R.id.rtimefragment_container, fragment);
            if (isToObackStack) {
                t.addToBackStack(null);
            }
            t.commit();
        } catch (Exception e) {


        }
    }

    private void onLocationStateChecked() {
    }

    /**
     * Reloads the stored list in the background for locationReceiver. It rebuilds the pager as
     * CurrentLocationTask does, but keeps the detection flag and skips the widget selection.
     */
    private class LoadAddressesTask extends AsyncTask<String, Void, List<Address>> {

        @Override
        protected List<Address> doInBackground(String... params) {
            prepare();
            return ApplicationModules.getAddressList(HomeScreen.this);

        }

        @Override
        protected void onPreExecute() {
            // Closes any progress dialog before the reload starts.
            dismissProgressDialog();
        }

        @Override
        protected void onPostExecute(List<Address> list) {
            synchronized (UI_SYNC_KEY) {
                addresses.clear();
                addresses.addAll(list);
                addAdViewAddress(addresses);
                if (pagerAdapter == null) {
                    setupViewPager();
                } else {
                    pagerAdapter.notifyPagesChanged();
                }
                // Unlike CurrentLocationTask, this jump leaves detectingLocation set.
                if (viewPager != null && addresses.size() >= 2 && detectingLocation) {
                    viewPager.setCurrentItem(1);
                }
                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.updateCurrentPage(1);
                }
            }


        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    @Override
    public void onLockSettingsChanged(boolean show, String type) {
        // Only the lock icon changes here; saving the setting and the service are handled by the
        // code that changed the setting.
        if (show) {
            lockIcon.setImageResource(R.drawable.ic_lock_home);

        } else {
            lockIcon.setImageResource(R.drawable.ic_unlock_home);

        }

    }


}
