/*
 * First-run settings screen. On creation it asks for location permission, subscribes to news once,
 * and converts old integer unit preferences into string keys. If a remembered flag is stored it
 * then forwards straight to HomeScreen; otherwise it shows toggles for temperature, time format,
 * lock screen and two notifications, plus a wind speed picker. The toggles only change an
 * in-memory Settings object, which the Done button writes to preferences before opening
 * HomeScreen. The wind unit, and the defaults chosen from an IP-based country code on each resume,
 * are written to SharedPreference at once.
 */
package com.rallafen.weather.forecast.weather.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rallafen.weather.forecast.weather.HomeScreen;
import com.rallafen.weather.forecast.weather.utils.BannerAdLoader;
import com.rallafen.weather.forecast.weather.utils.CountryUnitDefaults;
import com.rallafen.weather.forecast.weather.utils.DateFormatPatterns;
import com.rallafen.weather.forecast.weather.utils.LocationPermissionHelper;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.LocationNetwork;
import com.rallafen.weather.forecast.weather.models.Precipitation;
import com.rallafen.weather.forecast.weather.models.Pressure;
import com.rallafen.weather.forecast.weather.models.Settings;
import com.rallafen.weather.forecast.weather.models.WindSpeed;
import com.rallafen.weather.forecast.weather.news.NewsSubscriber;
import com.rallafen.weather.forecast.weather.weather.AdHolder;
import com.rallafen.weather.forecast.weather.network.LocationFetcher;
import com.rallafen.weather.forecast.weather.network.LocationSource;
import com.realtimeforecast.weather.R;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.List;

public class ConfigScreen extends BaseActivity {

    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private ToggleButton lockToggle;
    private TextView windSpeedText;
    private View windSpeedRow;
    /**
     * Holds the toggle choices until Done saves them. detectTimeFormat and onLocationSuccess also
     * write to it directly, not only the toggle listeners.
     */
    private Settings settings = new Settings();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Shows a single-choice list of wind units and saves the pick at once, without going through
     * the settings object. The preselected row is found by enum position, while the callback maps
     * rows to the fixed order Mph, Kmh, Ms, Knot, Fts. So for the two to agree, getList and
     * WindSpeed.values() must both keep that order.
     */
    private void showWindSpeedDialog() {
        List<String> speeds = WindSpeed.getList(this);

        // Kmh is the default when no unit has been stored yet.
        String windUnit = SharedPreference.getString(this, "key_wind_speed_unit_new",  WindSpeed.Kmh.toString());

        // If the stored name matches no constant, index stays 0 and the first row is preselected.
        int index = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (windUnit.equals(WindSpeed.values()[i].toString()))
                index = i;
        }

        MaterialDialog.Builder alertBuilder = new MaterialDialog.Builder(this);
        alertBuilder.title(R.string.rtimelbl_choose_wind_speed_unit);
        alertBuilder.items(speeds);
        // A row index outside 0 to 4 stores nothing. Returning true accepts the selection.
        alertBuilder.itemsCallbackSingleChoice(index, (dialog, itemView, which, text) -> {
            if (which == 0) {
                SharedPreference.setString(ConfigScreen.this,
                        "key_wind_speed_unit_new",  WindSpeed.Mph.toString());
                windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(ConfigScreen.this, WindSpeed.Mph));
            } else if (which == 1) {
                SharedPreference.setString(ConfigScreen.this,
                        "key_wind_speed_unit_new",  WindSpeed.Kmh.toString());
                windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(ConfigScreen.this, WindSpeed.Kmh));
            } else if (which == 2) {
                SharedPreference.setString(ConfigScreen.this,
                        "key_wind_speed_unit_new",  WindSpeed.Ms.toString());
                windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(ConfigScreen.this, WindSpeed.Ms));
            } else if (which == 3) {
                SharedPreference.setString(ConfigScreen.this,
                        "key_wind_speed_unit_new",  WindSpeed.Knot.toString());
                windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(ConfigScreen.this, WindSpeed.Knot));
            } else if (which == 4) {
                SharedPreference.setString(ConfigScreen.this,
                        "key_wind_speed_unit_new",  WindSpeed.Fts.toString());
                windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(ConfigScreen.this, WindSpeed.Fts));
            }
            return true;
        });

        alertBuilder.negativeText(R.string.rtimebutton_cancel);
        alertBuilder.build().show();
    }

    /**
     * Formats the current time with the system time format and treats a space in the trimmed
     * result as a 12-hour clock. For example, "3:05 PM" turns 12-hour on, while "15:05" leaves the
     * default. onCreate calls this before the toggle gets its listener, so the settings field is
     * set here directly rather than through setChecked.
     */
    public void detectTimeFormat() {
        try {
            java.text.DateFormat df = DateFormat.getTimeFormat(getApplicationContext());
            String currentTime = df.format(System.currentTimeMillis()).trim();
            if (currentTime.contains(" ")) {
                settings.isTimeFormat12 = true;
                timeFormatToggle.setChecked(true);
            }
            DebugLog.loge("defaultTimeFormat: " + currentTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * KEY_REMEMBER is stored as a string, and only "true" (in any case) parses to true; a missing
     * value gives false. The Done button writes "true", so later launches skip this screen. The
     * return value tells onCreate to stop before building the UI.
     */
    public boolean redirectIfRemembered() {
        boolean isRedirect = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this));

        if (isRedirect) {
            Intent intent = new Intent(this, HomeScreen.class);
            // NEW_TASK with CLEAR_TOP starts HomeScreen fresh; together with NO_ANIMATION and the
            // zero transition below, the hand-off is not visible.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A location passed in by a widget is forwarded, and KEY_HAS_WIDGET marks that it came
            // from a widget.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                intent.putExtra("KEY_HAS_WIDGET", true);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        } else {
            getContext();
            WeatherUtils.prepareFirstLaunch(this);
        }

        return isRedirect;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When request code 1102 returns and lock screen permission is still missing, the toggle
        // is unchecked. Its listener then also clears settings.isLockScreen.
        if (requestCode == 1102) {
            if (!WeatherUtils.hasLockScreenPermission(this)) {
                lockToggle.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_config);

        // Any exception from the permission check or request is ignored, so the screen still
        // opens.
        try {
            if (!LocationPermissionHelper.hasLocationPermission(this))
                RuntimePermissions.requestLocationPermission(this);
        } catch (Exception e) {
        }

        // The flag defaults to true, so the news subscription happens on the first launch only and
        // the flag is then cleared.
        if (PreferenceHelper.getBooleanSPR("KEY_FIRST_APP_INSTALLED",     this, true)) {
            NewsSubscriber.subscribe(this);
            PreferenceHelper.saveBooleanSPR("KEY_FIRST_APP_INSTALLED", false, this);
        }

        emptyHook();

        // Migrate the legacy integer unit preferences to the new string keys
        int pressureUnit = PreferenceHelper.getIntSPR(AdHolder.KEY_PRESSURE_UNIT,   this, -1);
        // -1 means no legacy value. The old key is removed first, so this conversion runs at most
        // once. Codes 0 to 3 map to mmHg, hPa, atm and mbar, and any other code becomes hPa.
        if (pressureUnit != -1) {
            PreferenceHelper.removeKeySPR(AdHolder.KEY_PRESSURE_UNIT, this);

            if (pressureUnit == 0) {
                SharedPreference.setString(this, "key_pressure_unit_new", Pressure.mmHg.toString());
            } else if (pressureUnit == 1) {
                SharedPreference.setString(this, "key_pressure_unit_new", Pressure.hPa.toString());
            } else if (pressureUnit == 2) {
                SharedPreference.setString(this, "key_pressure_unit_new", Pressure.atm.toString());
            } else if (pressureUnit == 3) {
                SharedPreference.setString(this, "key_pressure_unit_new", Pressure.mbar.toString());
            } else {
                SharedPreference.setString(this, "key_pressure_unit_new", Pressure.hPa.toString());
            }
        }

        int precipitationUnit = PreferenceHelper.getIntSPR(AdHolder.KEY_PRECIPITATION_UNIT, this, -1);
        // Legacy 0 becomes mm; any other stored value becomes inches.
        if (precipitationUnit != -1) {
            PreferenceHelper.removeKeySPR(AdHolder.KEY_PRECIPITATION_UNIT, this);

            if (precipitationUnit == 0) {
                SharedPreference.setString(this, "key_precipitation_unit_new", Precipitation.mm.toString());
            } else {
                SharedPreference.setString(this, "key_precipitation_unit_new", Precipitation.in.toString());
            }
        }

        // Legacy 1 becomes Mph and 2 becomes Ms; 0 or any other value becomes Kmh. For example, a
        // stored 2 is replaced by the string "Ms" under the new key.
        int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit",     this, -1);
        if (windUnit != -1) {
            PreferenceHelper.removeKeySPR("key_wind_speed_unit", this);

            if (windUnit == 1) {
                SharedPreference.setString(this, "key_wind_speed_unit_new", WindSpeed.Mph.toString());
            } else if (windUnit == 2) {
                SharedPreference.setString(this, "key_wind_speed_unit_new", WindSpeed.Ms.toString());
            } else {
                SharedPreference.setString(this, "key_wind_speed_unit_new", WindSpeed.Kmh.toString());
            }
        }

        // The conversions above run before this check, so they also happen on launches that
        // forward straight to HomeScreen.
        if (redirectIfRemembered()) {
            return;
        }

        TextView done = (TextView) findViewById(R.id.rtimetvDone);

        new BannerAdLoader(this);

        temperatureToggle = (ToggleButton) findViewById(R.id.rtimetgTemperature_setting);
        timeFormatToggle = (ToggleButton) findViewById(R.id.rtimetg_format_time_setting);
        lockToggle = (ToggleButton) findViewById(R.id.rtimetgLock_settings);
        windSpeedText = (TextView) findViewById(R.id.rtimetv_wind_speed_format);
        windSpeedRow = findViewById(R.id.rtimerl_wind_speed_format);

        ToggleButton notifi = (ToggleButton) findViewById(R.id.rtimetgNotifi_settings);
        ToggleButton secondNotifi = (ToggleButton) findViewById(R.id.rtimetg_notifi_second_settings);

        // Both detections run before any listener is attached. Any setChecked they cause therefore
        // does not pass through the listeners.
        detectTimeFormat();
        detectDateFormat();

        // WindSpeed.valueOf needs the stored string to be a constant name. The dialog, the
        // migration and onLocationSuccess only write such names.
        windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(this,
                WindSpeed.valueOf(SharedPreference.getString(this, "key_wind_speed_unit_new",  WindSpeed.Kmh.toString()))));

        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTemperatureF = isChecked;
            }
        });

        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTimeFormat12 = isChecked;
            }
        });

        // Turning the lock toggle on without permission starts the permission request. The outcome
        // is checked again in onActivityResult.
        lockToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isLockScreen = isChecked;
                if (isChecked && !WeatherUtils.hasLockScreenPermission(ConfigScreen.this))
                    WeatherUtils.requestLockScreenPermission(ConfigScreen.this);
            }
        });

        notifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isDailyNotification = isChecked;
            }
        });

        secondNotifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isOngoingNotification = isChecked;
            }
        });

        windSpeedRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindSpeedDialog();
            }
        });

        // Saves every choice and marks setup as done. KEY_REMEMBER is set here so later launches
        // redirect. Some flags are stored as strings through string concatenation, giving "true"
        // or "false", and others as booleans. KEY_CURRENT_LOCATION is always set to true. The
        // shared ad holders are reset or reloaded before the screen finishes.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConfigScreen.this, HomeScreen.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);

                preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, ConfigScreen.this);
                preferenceHelper.saveStringSPR("KEY_REMEMBER", "true",   getAppContext());

                preferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", ConfigScreen.this);
                preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "" + settings.isTimeFormat12, getAppContext());
                preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "" + settings.isTemperatureF, getAppContext());
                preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "" + settings.isDailyNotification, getAppContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, ConfigScreen.this);
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, ConfigScreen.this);

                preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, ConfigScreen.this);

                AdHolder.nativeAd.reset();
                AdHolder.bannerAd.reset();
                AdHolder.interstitialAd.load();

                ConfigScreen.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A location is requested on every resume, and the result arrives in onLocationSuccess.
        new LocationFetcher(this).requestCurrentLocation(this);
    }

    @Override
    public synchronized void onBackRequested() {
        super.onBackRequested();
        finish();
    }

    /**
     * Works out which known pattern matches the device date format. It uses the system DATE_FORMAT
     * setting, or the locale's medium date format when that setting is empty or null. It formats
     * the current time both ways and saves the first pattern in DateFormatPatterns.PATTERNS whose
     * output is equal. If no pattern matches, DATE_FORMAT is left unchanged.
     */
    public void detectDateFormat() {
        try {
            String datePattern = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
            java.text.DateFormat sdf;

            if (TextUtils.isEmpty(datePattern)) {
                sdf = DateFormat.getMediumDateFormat(getApplicationContext());
            } else {
                sdf = new SimpleDateFormat(datePattern);
            }
            // The date order characters are only logged here and do not affect which pattern is
            // chosen.
            final char[] chars = DateFormat.getDateFormatOrder(getApplicationContext());
            DebugLog.loge("chars:\n" + chars.toString());
            for (int i = 0; i < chars.length; i++) {
                DebugLog.loge("chars:\n" + chars[i]);
            }

            String currentTime = sdf.format(System.currentTimeMillis()).trim();
            DebugLog.loge("currentTime: " + currentTime);

            // The comparison uses today's date only. If two patterns give the same text today, for
            // example when day and month are both 5, the earlier one in the array wins.
            for (int i = 0; i < DateFormatPatterns.PATTERNS.length; i++) {
                String formatted = UtilsLib.getDateTime(System.currentTimeMillis(), DateFormatPatterns.PATTERNS[i]).trim();
                if (formatted.equals(currentTime)) {
                    SharedPreference.setString(this, "DATE_FORMAT", DateFormatPatterns.PATTERNS[i]);
                    DebugLog.loge("Date pattern: " + DateFormatPatterns.PATTERNS[i]);
                    break;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onLocationSuccess(LocationSource source, String location, String extra) {
        super.onLocationSuccess(source, location, extra);

        if (source.equals(LocationSource.CURRENT_LOCATION_IP) &&
                location.contains("country_code")) {
            try {
                Gson gson = new Gson();
                JsonObject jsonElement = gson.fromJson(location, JsonObject.class);
                Type locationType = new TypeToken<LocationNetwork>() {}.getType();
                LocationNetwork result = gson.fromJson(jsonElement, locationType);
                String countryCode = result.country_code;

                for (int i = 0; i < CountryUnitDefaults.FAHRENHEIT_COUNTRIES.length; i++) {
                    String country = CountryUnitDefaults.FAHRENHEIT_COUNTRIES[i];
                    if (country.equals(countryCode)) {
                        // The toggle listener is attached by now, so setChecked would set this
                        // field too; setting it directly keeps the value right either way.
                        settings.isTemperatureF = true;
                        temperatureToggle.setChecked(true);
                        break;
                    }
                }

                for (int i = 0; i < CountryUnitDefaults.IMPERIAL_COUNTRIES.length; i++) {
                    String country = CountryUnitDefaults.IMPERIAL_COUNTRIES[i];
                    if (country.equals(countryCode)) {
                        getContext();
                        // Wind speed and precipitation units are written to SharedPreference
                        // straight away, not to the settings object, so they persist even if Done
                        // is never pressed.
                        SharedPreference.setString(this, "key_wind_speed_unit_new",  WindSpeed.Mph.toString());
                        getContext();
                        SharedPreference.setString(this, "key_precipitation_unit_new",  Precipitation.in.toString());
                        windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(this, WindSpeed.Mph));
                        break;
                    }
                }

            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    private void emptyHook() {}
}
