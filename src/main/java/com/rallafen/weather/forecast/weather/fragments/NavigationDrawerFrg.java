/*
 * Builds the navigation drawer's contents and keeps its settings toggles in step with stored
 * preferences. The host activity must implement NavigationDrawerCallbacks (checked in onAttach)
 * and be a HomeScreen (cast in onCreate). onCreate registers a broadcast receiver and the EventBus
 * subscriber. onCreateView then inflates the layout and runs initViews, which sets each toggle's
 * starting state before attaching the listeners that save changes and start or cancel services,
 * notifications and refreshes. Later, onStart, onPause, onResume, the receiver, EventBus events
 * and the public sync methods reset toggles from storage, and suppressToggleEvents keeps those
 * programmatic changes from reopening the lock-screen dialog or permission request. The host calls
 * setUp to fill the static drawer fields that closeDrawer, selectItem and the options menu depend
 * on.
 */
package com.rallafen.weather.forecast.weather.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.reflect.TypeToken;
import com.rallafen.lib.ExitHelper;
import com.rallafen.weather.forecast.weather.HomeScreen;
import com.rallafen.weather.forecast.weather.custom.UnitSettingsDialog;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.Event;
import com.rallafen.weather.forecast.weather.models.Settings;
import com.rallafen.weather.forecast.weather.news.NewsSubscriber;
import com.rallafen.weather.forecast.weather.service.LockScrSrv;
import com.rallafen.weather.forecast.weather.utils.BannerAdLoader;
import com.rallafen.weather.forecast.weather.utils.LocationPermissionHelper;
import com.rallafen.weather.forecast.weather.utils.NotificationUtils;
import com.rallafen.weather.forecast.weather.utils.ShareHelper;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.weather.AppGlobals;
import com.rallafen.weather.forecast.weather.weather.listener.ScreenCallbacks;
import com.rallafen.weather.forecast.weather.widget_guide.WidgetHelpScreen;
import com.realtimeforecast.weather.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFrg extends BaseFragment implements View.OnClickListener, ScreenCallbacks {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Static, so every instance shares the drawer last passed to setUp; it is null until then,
     * which closeDrawer and selectItem check before use.
     */
    public static DrawerLayout drawerLayout;
    /**
     * Found by the fragment id given to setUp; every closeDrawer call on drawerLayout passes this
     * view.
     */
    public static View drawerView;
    /**
     * Whether the user has already opened the drawer manually; stored in the shared preferences.
     */
    private boolean learnedDrawer;
    /**
     * The current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks navigationCallbacks;
    /**
     * Inflated in onCreateView; initViews looks up every row and toggle inside it, so initViews
     * can only run after inflation.
     */
    private View rootView;
    /**
     * Bound in initViews. Lifecycle methods and the receiver call setChecked on these, so they
     * assume onCreateView has run; any setChecked that changes the state also runs the listener
     * attached in initViews.
     */
    private ToggleButton dailyNotificationToggle, ongoingNotificationToggle, timeFormat12hToggle, fahrenheitToggle, lockScreenToggle, dailyNewsToggle, autoChangeBgToggle;
    private View btnFullVersion;
    /**
     * The default 1 is the position the Home row passes to selectItem; the Location row passes 0.
     * Saved and restored under STATE_SELECTED_POSITION.
     */
    private int selectedPosition = 1;
    private HomeScreen homeScreen;
    /**
     * Used here only through isNotificationEnabled(), which gates both notification toggles'
     * listeners.
     */
    private BannerAdLoader notificationChecker;
    /**
     * Set through setLockSettingsListener and called, with "LOCK_SETTINGS" as the setting name,
     * when the user turns the lock screen on or confirms turning it off here.
     */
    private ScreenCallbacks lockSettingsListener;
    /**
     * One-shot guard read only by the lock-screen listener: when set, the next real state change
     * of lockScreenToggle is swallowed and the flag cleared. The other toggles' listeners ignore
     * it, so their programmatic changes still save and reschedule. If setChecked leaves the state
     * unchanged, the listener does not run and the flag stays set until the caller clears it.
     */
    private boolean suppressToggleEvents = false;
    /**
     * Handles the two actions registered in onCreate. Unchecking the ongoing toggle runs its
     * listener, so the notification is cancelled and false is saved, but only while notifications
     * are enabled. Any other action resyncs the lock-screen and daily toggles from their stored
     * strings.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calling equals on the literal means a null action cannot throw; it falls to the else
            // branch.
            if (intent != null && "com.realtimeforecast.weather.close.notification".equals(intent.getAction())) {
                ongoingNotificationToggle.setChecked(false);
            } else {
                // Here the flag stops a stored false from opening the turn-off dialog. The daily
                // toggle is not guarded, so if its state changes, its listener schedules or
                // cancels the daily notification and saves the same value again.
                suppressToggleEvents = true;
                lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
                dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
                suppressToggleEvents = false;
            }
        }
    };
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Static and assigned only in setUp; onOptionsItemSelected uses it without a null check, so
     * setUp must run before any menu item reaches this fragment.
     */
    private static ActionBarDrawerToggle actionBarDrawerToggle;

    public NavigationDrawerFrg() {
    }

    /**
     * Does nothing when setUp has not run yet.
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Reached when the user unchecks the lock-screen toggle; until a button is pressed, the
     * service keeps running and KEY_LOCK_SCREEN stays true.
     */
    private void showTurnOffLockScreenDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.rtimetxt_off_lock_screen);
        builder.setPositiveButton(getContext().getString(R.string.rtimetxt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Turning off stops LockScrSrv, stores false and informs lockSettingsListener,
                // which must be set by then.
                getActivity().stopService(new Intent(getActivity(), LockScrSrv.class));
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                lockSettingsListener.onLockSettingsChanged(false, "LOCK_SETTINGS");
            }
        });
        builder.setNegativeButton(getContext().getString(R.string.rtimetxt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Puts back the checked state the user just undid; the flag makes the listener
                // swallow this change instead of treating it as a new enable request that would
                // save again and restart the service.
                suppressToggleEvents = true;
                lockScreenToggle.setChecked(true);
            }
        });
        // Non-cancelable, so the dialog cannot be dismissed while the toggle shows off but storage
        // and the service still say on.
        builder.setCancelable(false);
        builder.show();
    }

    private void showUnitSettingsDialog() {
        // Any earlier dialog tagged "dialog" is removed in the same transaction, and the
        // back-stack entry lets Back undo the whole transaction.
        final FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        Fragment prev = getParentFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        // The Handler posts to the calling thread's Looper. The dialog is created and the
        // transaction committed by show() 500 ms later, not at once.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UnitSettingsDialog newFragment = UnitSettingsDialog.newInstance();
                newFragment.show(transaction, "dialog");
            }
        }, 500);
    }

    /**
     * Runs only after the lock-screen permission check has passed in the toggle listener.
     */
    private void startLockScreen() {
        Toast.makeText(getContext(), R.string.rtimemsg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), LockScrSrv.class);
        getActivity().startService(intent);

        // Location permission is asked for after the service has started, and the service starts
        // whether or not it is granted.
        if (!LocationPermissionHelper.getInstance().hasLocationPermission(getContext()))
            LocationPermissionHelper.getInstance().requestPermission(getContext());
    }

    public void initViews() {
        // On any exception while reading package info, the label keeps the text from the layout.
        TextView tvVersion = rootView.findViewById(R.id.rtimetv_version);
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            tvVersion.setText(getResources().getString(R.string.rtimeapp_version) + " " + pInfo.versionName);
        } catch (Exception e) {

        }
        LinearLayout layoutNavigation = rootView.findViewById(R.id.rtimellNavigation);
        LinearLayout layoutHome = rootView.findViewById(R.id.rtimellHome);
        LinearLayout layoutShare = rootView.findViewById(R.id.rtimellShare);
        LinearLayout layoutRate = rootView.findViewById(R.id.rtimellRate);
        LinearLayout layoutFeedback = rootView.findViewById(R.id.rtimellfeedback);
        LinearLayout layoutReportProblem = rootView.findViewById(R.id.rtimell_report_problem);
        LinearLayout layoutMoreApp = rootView.findViewById(R.id.rtimellMoreApp);
        LinearLayout layoutLocation = rootView.findViewById(R.id.rtimellLocation);
        LinearLayout layoutWeatherRadar = rootView.findViewById(R.id.rtimellWeatherRadar);
        LinearLayout layoutWeatherWidgets = rootView.findViewById(R.id.rtimell_weather_widgets);
        LinearLayout llUnitSettings = rootView.findViewById(R.id.rtimell_unit_settings);
        btnFullVersion = rootView.findViewById(R.id.rtimerl_get_full_version);

        fahrenheitToggle = rootView.findViewById(R.id.rtimetgTemperature);
        timeFormat12hToggle = rootView.findViewById(R.id.rtimetg_time_format_menu);
        lockScreenToggle = rootView.findViewById(R.id.rtimetg_lock_screen);
        dailyNotificationToggle = rootView.findViewById(R.id.rtimetg_alarm);
        ongoingNotificationToggle = rootView.findViewById(R.id.rtimetg_notifi_ongoing);
        dailyNewsToggle = rootView.findViewById(R.id.rtimetg_daily_weather_news);
        autoChangeBgToggle = rootView.findViewById(R.id.rtimetg_hide_bg);

        // KITKAT is API level 19; the radar row is hidden on older releases.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
            layoutWeatherRadar.setVisibility(View.GONE);

        layoutLocation.setOnClickListener(this);
        layoutNavigation.setOnClickListener(this);
        layoutHome.setOnClickListener(this);
        layoutShare.setOnClickListener(this);
        layoutFeedback.setOnClickListener(this);
        layoutReportProblem.setOnClickListener(this);
        layoutRate.setOnClickListener(this);
        layoutMoreApp.setOnClickListener(this);
        layoutWeatherRadar.setOnClickListener(this);
        layoutWeatherWidgets.setOnClickListener(this);
        llUnitSettings.setOnClickListener(this);

        // Falls back to a default Settings when nothing is stored, so the else branch below never
        // reads null.
        Settings setting = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), getContext());
        if (setting == null)
            setting = new Settings();
        // Boolean.parseBoolean is true only for "true" in any case; a null or any other string
        // gives false. It is final and captured by the listeners, so they keep the value read here
        // until initViews runs again.
        final boolean rememberSettingAgain = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));
        // Starting states are set before any listener is attached below, so this restore saves
        // nothing and triggers no notifications or refreshes.
        if (rememberSettingAgain) {
            timeFormat12hToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            fahrenheitToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
            ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            timeFormat12hToggle.setChecked(setting.isTimeFormat12);
            fahrenheitToggle.setChecked(setting.isTemperatureF);
            dailyNotificationToggle.setChecked(setting.isDailyNotification);
            ongoingNotificationToggle.setChecked(setting.isOngoingNotification);
            lockScreenToggle.setChecked(setting.isLockScreen);
        }

        // Saves and refreshes only when rememberSettingAgain is true; otherwise the toggle moves
        // and nothing is stored. The ongoing notification is reshown only when its toggle is
        // checked, then widgets and AppGlobals.temperatureRefresher are refreshed.
        fahrenheitToggle.setOnCheckedChangeListener((b, isCheck) -> {
            if (rememberSettingAgain) {
                if (isCheck)
                    PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                else
                    PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                if (ongoingNotificationToggle.isChecked())
                    NotificationUtils.showOngoingNotification(getContext());
                WeatherUtils.refreshWidgets(getContext());
                AppGlobals.temperatureRefresher.refresh();
            }

        });
        // Same pattern as the Fahrenheit toggle, for the 12-hour key, with
        // AppGlobals.timeFormatRefresher refreshed before the ongoing notification is reshown.
        timeFormat12hToggle.setOnCheckedChangeListener((b, isCheck) -> {
            if (rememberSettingAgain) {
                if (isCheck)
                    PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                else
                    PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                WeatherUtils.refreshWidgets(getContext());
                AppGlobals.timeFormatRefresher.refreshTimeFormat();
                if (ongoingNotificationToggle.isChecked())
                    NotificationUtils.showOngoingNotification(getContext());
            }
        });

        lockScreenToggle.setOnCheckedChangeListener((compoundButton, b) -> {
            if (suppressToggleEvents) {
                suppressToggleEvents = false;
                return;
            }
            // Unchecking stops nothing by itself; the dialog's buttons decide whether the service
            // stops or the toggle is set back.
            if (!b)
                showTurnOffLockScreenDialog();
            else {
                if (WeatherUtils.hasLockScreenPermission(getActivity())) {
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                    lockSettingsListener.onLockSettingsChanged(true, "LOCK_SETTINGS");
                    startLockScreen();
                } else {
                    // The toggle stays checked but KEY_LOCK_SCREEN is not written. The flag
                    // swallows the next state change, so when onResume or the receiver later sets
                    // the toggle from the stored value, that change does not reopen this path.
                    suppressToggleEvents = true;
                    WeatherUtils.requestLockScreenPermission(getActivity());
                }
            }
        });

        // When notifications are disabled, only the toast appears. The toggle keeps its new state
        // but nothing is saved until onResume resyncs it from storage.
        dailyNotificationToggle.setOnCheckedChangeListener((compoundButton, b) -> {
            // KEY_NOTIFICATION is stored as a "true"/"false" string and read with getStringKey,
            // unlike KEY_NOTIFICATION_ONGOING, which is a boolean; readers must use the matching
            // getter.
            if (notificationChecker.isNotificationEnabled()) {
                if (b) {
                    NotificationUtils.enableDailyNotification(getContext());
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", getActivity());
                } else {
                    NotificationUtils.cancelDailyNotification(getContext());
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.rtimetxt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });
        // The receiver's close-notification action also ends up here through setChecked(false),
        // with the same notifications-enabled gate.
        ongoingNotificationToggle.setOnCheckedChangeListener((compoundButton, b) -> {
            if (notificationChecker.isNotificationEnabled()) {
                if (b) {
                    NotificationUtils.showOngoingNotification(getContext());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                } else {
                    NotificationUtils.cancelOngoingNotification(getContext());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.rtimetxt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });

        // The toggle is the inverse of the stored key: checked saves false. onResume reads the key
        // with a default of true, so the toggle starts unchecked when nothing is stored.
        autoChangeBgToggle.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b)
                PreferenceHelper.saveBooleanSPR("key_auto_change_bg", false, getActivity());
            else
                PreferenceHelper.saveBooleanSPR("key_auto_change_bg", true, getActivity());
            // The background refresher runs on every change, after the inverted value is saved.
            AppGlobals.backgroundRefresher.refresh();
        });

        // Turning on subscribes only if not already subscribed. Turning off while subscribed
        // unsubscribes at once when HomeScreen's openSettingsRequested is set, clearing that flag;
        // otherwise it asks for confirmation. getContext() must be a HomeScreen here.
        dailyNewsToggle.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                if (!NewsSubscriber.isSubscribed(getContext()))
                    NewsSubscriber.setSubscribed(getContext(), true);
            } else {
                if (NewsSubscriber.isSubscribed(getContext())) {
                    if (((HomeScreen) getContext()).openSettingsRequested) {
                        NewsSubscriber.setSubscribed(getContext(), false);
                        // The toggle is already unchecked here, so this setChecked changes nothing
                        // and does not run the listener again.
                        dailyNewsToggle.setChecked(false);
                        ((HomeScreen) getContext()).openSettingsRequested = false;
                    } else
                        showTurnOffNewsDialog();
                }
            }
        });
        // Runs last, once every toggle and listener is in place.
        onFinishInit();
    }

    public void showTurnOffNewsDialog() {
        // Sets the toggle back while the user decides. When reached from the listener the
        // subscription is still on, so the on-branch this triggers changes nothing. The positive
        // Keep button only closes the dialog, leaving the toggle checked.
        dailyNewsToggle.setChecked(true);
        com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext());
        builder.title(R.string.rtimelbl_daily_weather_news);
        builder.content(R.string.rtimelbl_confirm_turn_off_weather_news);
        builder.negativeText(R.string.rtimetxt_turn_off);
        builder.onNegative((dialog, which) -> {
            // Turn off unsubscribes first, then unchecks the toggle.
            NewsSubscriber.setSubscribed(getContext(), false);
            dailyNewsToggle.setChecked(false);
        });
        builder.positiveText(R.string.rtimetxt_keep);
        builder.build().show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the time toggle from the stored string; if that changes its state, the listener
        // runs and, when rememberSettingAgain is true, writes the same value back and refreshes.
        timeFormat12hToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    @Override
    public void onClick(View view) {
        // Ids with no case fall through and do nothing. Most cases close the drawer before acting.
        switch (view.getId()) {
            case R.id.rtimellHome:
                // selectItem with isDrawerMenu true also closes the drawer, so the drawer is
                // closed twice on Home.
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.rtimellShare:
                closeDrawer();
                ShareHelper.shareApp(getActivity());
                break;
            case R.id.rtimellfeedback: {
                closeDrawer();
                // The subject is a string resource, a space, AppGlobals.versionLabel and a fixed
                // literal suffix; the report case below builds its subject the same way.
                String subject = getString(R.string.rtimefeedback_mail_sub_str) + " "
                        + AppGlobals.versionLabel + "88.06";
                String hint = getString(R.string.rtimefeedback_hint_str);
                ExitHelper.sendEmail(getContext(), AppGlobals.feedbackEmail, subject, hint);
                break;
            }
            case R.id.rtimell_report_problem:
                closeDrawer();
                String subject = getString(R.string.rtimereport_incorrect_st)
                        + " " + AppGlobals.versionLabel + "88.06";
                String hint = getString(R.string.rtimereport_hint_str);
                ExitHelper.sendEmail(getContext(), AppGlobals.feedbackEmail, subject, hint);
                break;
            case R.id.rtimellWeatherRadar:
                closeDrawer();
                // The map opens only when the context is a HomeScreen; otherwise this row just
                // closes the drawer.
                if (getContext() instanceof HomeScreen)
                    ((HomeScreen) getContext()).openMap();
                break;
            case R.id.rtimellRate:
                closeDrawer();
                ShareHelper.rateApp(getContext());
                break;
            case R.id.rtimellMoreApp:
                closeDrawer();
                ShareHelper.openMoreApps(getContext());
                break;
            case R.id.rtimellLocation:
                closeDrawer();
                // The drawer is locked closed before position 0 is selected; no code in this class
                // sets the lock mode back.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.rtimell_weather_widgets:
                closeDrawer();
                Intent intent = new Intent(getContext(), WidgetHelpScreen.class);
                startActivity(intent);
                break;
            case R.id.rtimell_unit_settings:
                closeDrawer();
                showUnitSettingsDialog();
                break;
        }
    }

    /**
     * Registered on the EventBus in onCreate and unregistered in onDestroy, so the two calls must stay
     * paired. The null check covers events that arrive before initViews() has bound the toggle.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED) {
            if (dailyNewsToggle != null)
                dailyNewsToggle.setChecked(NewsSubscriber.isSubscribed(getContext()));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate(Bundle); the two must stay paired on
        // homeScreen.
        homeScreen.unregisterReceiver(closeReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, selectItem still records the position but skips the callback.
        navigationCallbacks = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets the Fahrenheit toggle from its stored string; the listener runs only if this
        // changes the state.
        fahrenheitToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag guards only lockScreenToggle. The other four setChecked calls below run their
        // listeners whenever the state changes; for the daily notification, that means
        // rescheduling and resaving when notifications are enabled, or a toast when they are not.
        suppressToggleEvents = true;
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        dailyNewsToggle.setChecked(NewsSubscriber.isSubscribed(getContext()));
        // Inverse mapping with a default of true: no stored key means the toggle starts unchecked.
        autoChangeBgToggle.setChecked(!PreferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        // Cleared here as well, in case the lock toggle's state did not change and the listener
        // never consumed the flag.
        suppressToggleEvents = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built from the context and used only to check whether notifications are enabled in the
        // toggle listeners.
        notificationChecker = new BannerAdLoader(getContext());
        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // False until the drawer is first opened; the toggle built in setUp sets it and stores
        // true.
        learnedDrawer = sp.getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            // Restores the position saved in onSaveInstanceState(Bundle); without saved state the default of 1
            // stays.
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
        // getActivity() must be a HomeScreen; any other host fails here with a ClassCastException.
        homeScreen = (HomeScreen) getActivity();
        // One receiver handles both actions; onDestroy unregisters it from the same homeScreen.
        IntentFilter filter = new IntentFilter("com.realtimeforecast.weather.unlock");
        filter.addAction("com.realtimeforecast.weather.close.notification");
        homeScreen.registerReceiver(closeReceiver, filter);
        setHasOptionsMenu(true);
        // Must stay paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the fragment is recreated.
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    /**
     * The positive button of the turn-off dialog and the enable path of the lock-screen toggle
     * both call the listener without a null check, so this must be set before the lock-screen
     * toggle is used.
     */
    public void setLockSettingsListener(ScreenCallbacks lockSettingsListener) {
        this.lockSettingsListener = lockSettingsListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // homeScreen must already be set in onCreate(Bundle), or setScreenCallbacks() throws.
        rootView = inflater.inflate(R.layout.frg_navi_drawer, container, false);
        setHasOptionsMenu(true);
        initViews();
        // Registers this fragment as HomeScreen's ScreenCallbacks, the interface that declares
        // onLockSettingsChanged.
        homeScreen.setScreenCallbacks(this);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first; the superclass is asked only when the toggle does
        // not handle it.
        return actionBarDrawerToggle.onOptionsItemSelected(item)
                || super.onOptionsItemSelected(item);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Both statics are set before the toggle is built, and the toggle below uses the static
        // drawerLayout.
        NavigationDrawerFrg.drawerView = getActivity().findViewById(fragmentId);
        NavigationDrawerFrg.drawerLayout = drawerLayout;

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        actionBarDrawerToggle = new ActionBarDrawerToggle(
                getActivity(), NavigationDrawerFrg.drawerLayout, toolbar,
                R.string.rtimenavigation_drawer_open, R.string.rtimenavigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // After the fragment is removed, getActivity() can be null, so both drawer
                // callbacks return early.
                if (!isAdded()) {
                    return;
                }

                // The preference is written only once, on the first open.
                if (!learnedDrawer) {
                    // The user manually opened the drawer; store this flag.
                    learnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }
                // The options menu is rebuilt on every open and close.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Defer code dependent on restoration of previous instance state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
                actionBarDrawerToggle.syncState();
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrown with a message naming the required interface. onDetach clears this field, which
            // is why selectItem() checks it for null.
            navigationCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds no items; it only calls the superclass.
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void selectItem(int position, boolean isDrawerMenu) {
        // The position is stored before the callback, so onSaveInstanceState keeps the latest
        // choice even when no callback is attached.
        selectedPosition = position;
        if (drawerLayout != null && isDrawerMenu) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (navigationCallbacks != null) {
            navigationCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onLockSettingsChanged(boolean isChecked, String whichSetting) {
        // Mirrors a lock-screen change made elsewhere. The flag keeps this change from opening the
        // dialog or starting the service again, and is cleared afterwards in case the state did
        // not change.
        suppressToggleEvents = true;
        lockScreenToggle.setChecked(isChecked);
        suppressToggleEvents = false;
    }

    /**
     * Re-reads the lock-screen and daily-notification toggles from storage, as the close
     * receiver does on an unlock, without treating the change as a user request.
     */
    public void syncToggleStates() {
        suppressToggleEvents = true;
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        suppressToggleEvents = false;
    }

    /**
     * Empty and called at the end of initViews; it is public and not final, so a subclass can
     * override it to run after all toggles and listeners are set.
     */
    public void onFinishInit() {
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
