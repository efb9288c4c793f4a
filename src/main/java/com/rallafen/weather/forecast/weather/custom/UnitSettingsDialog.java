/*
 * Builds a dialog in code with one radio group each for the wind speed, pressure and precipitation
 * units, each preselected from the value stored under its preference key. Each button's tag holds
 * its enum's toString, and that text is what gets stored. OK reads the checked button of every
 * group, writes its tag, then calls the shared temperature refresher and refreshes the widgets;
 * Cancel stores nothing.
 */
package com.rallafen.weather.forecast.weather.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.rallafen.weather.forecast.weather.models.Precipitation;
import com.rallafen.weather.forecast.weather.models.Pressure;
import com.rallafen.weather.forecast.weather.models.WindSpeed;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.weather.AppGlobals;
import com.realtimeforecast.weather.R;
import com.utility.SharedPreference;

/**
 * Lets the user choose the wind speed, pressure and precipitation units; OK stores them under the
 * keys the first-run screen uses and redraws the pages.
 */
public class UnitSettingsDialog extends DialogFragment {

    private RadioGroup windGroup, pressureGroup, precipitationGroup;

    public static UnitSettingsDialog newInstance() {
        return new UnitSettingsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: at a density of 2.0 this gives 32 px at the sides and 16 px at the top.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad / 2, pad, 0);

        WindSpeed[] winds = WindSpeed.values();
        String[] windNames = new String[winds.length];
        for (int i = 0; i < winds.length; i++) {
            // Only the wind speed buttons get these display names; the other two groups show each
            // enum's toString.
            windNames[i] = String.valueOf(WeatherUtils.getWindSpeedUnitName(context, winds[i]));
        }
        // With nothing stored the defaults are Kmh, hPa and mm, matched against the enums'
        // toString.
        windGroup = addGroup(content, R.string.rtimelbl_wind_speed_unit, winds, windNames,
                SharedPreference.getString(context, "key_wind_speed_unit_new", WindSpeed.Kmh.toString()));
        pressureGroup = addGroup(content, R.string.rtimelbl_pressure_unit, Pressure.values(), null,
                SharedPreference.getString(context, "key_pressure_unit_new", Pressure.hPa.toString()));
        precipitationGroup = addGroup(content, R.string.rtimelbl_precipitation_unit, Precipitation.values(), null,
                SharedPreference.getString(context, "key_precipitation_unit_new", Precipitation.mm.toString()));

        return new AlertDialog.Builder(context)
                .setTitle(R.string.rtimelbl_unit_settings)
                .setView(content)
                .setPositiveButton(R.string.rtimebtn_ok, (dialog, which) -> save(context))
                .setNegativeButton(R.string.rtimebutton_cancel, null)
                .create();
    }

    /**
     * names, when given, must be at least as long as units; with null each button shows its unit's
     * toString.
     */
    private RadioGroup addGroup(LinearLayout content, int title, Enum<?>[] units, String[] names, String selected) {
        TextView label = new TextView(content.getContext());
        label.setText(title);
        content.addView(label);
        RadioGroup group = new RadioGroup(content.getContext());
        // The wind units' long names are listed one under another; the short symbols fit in a row.
        group.setOrientation(names != null ? RadioGroup.VERTICAL : RadioGroup.HORIZONTAL);
        for (int i = 0; i < units.length; i++) {
            RadioButton button = new RadioButton(content.getContext());
            // Ids run from 1 within each group; the groups reuse the same ids, which works because
            // store looks a button up only inside its own group.
            button.setId(i + 1);
            button.setTag(units[i].toString());
            button.setText(names != null ? names[i] : units[i].toString());
            group.addView(button);
            // If the stored value matches no unit, no button is checked, and store then writes
            // nothing for that group.
            if (units[i].toString().equals(selected)) {
                group.check(i + 1);
            }
        }
        content.addView(group);
        return group;
    }

    private void save(Context context) {
        store(context, windGroup, "key_wind_speed_unit_new");
        store(context, pressureGroup, "key_pressure_unit_new");
        store(context, precipitationGroup, "key_precipitation_unit_new");
        // This is the refresher that WeatherPagerAdapter registers, which redraws each built page
        // so it shows the new units.
        AppGlobals.temperatureRefresher.refresh();
        WeatherUtils.refreshWidgets(context);
    }

    private void store(Context context, RadioGroup group, String key) {
        // With nothing checked the id is -1, findViewById then returns null, and the key keeps its
        // old value.
        RadioButton checked = group.findViewById(group.getCheckedRadioButtonId());
        if (checked != null) {
            // The tag is the enum's toString set in addGroup, the same text that onCreateDialog
            // compares against when it preselects.
            SharedPreference.setString(context, key, (String) checked.getTag());
        }
    }
}
