/*
 * Builds a vertical list of tappable text rows, one per radar type, marking the stored type in
 * blue; a tap stores the choice, then calls the listener.
 */
package com.rallafen.weather.forecast.weather.radar;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.radar.RadarType;
import com.rallafen.weather.forecast.weather.utils.RadarUtils;

/**
 * The radar layer menu: one row per layer, the stored one marked. Picking a row stores it and
 * tells the listener.
 */
public class OverlayMenuView extends LinearLayout {

    public OverlayMenuView(Context context, RadarMenuListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        String current = RadarUtils.getOverlay(PreferenceHelper.getRadarType(context));
        // 12 dp in pixels, cut down to an int: at density 2.0 this is 24 px on each side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        for (RadarType radarType : RadarUtils.getRadarTypes(context)) {
            TextView row = new TextView(context);
            row.setText(radarType.title);
            row.setPadding(padding, padding, padding, padding);
            // Compared with the stored type mapped through getOverlay, so a row is blue only when
            // its type equals that value.
            row.setTextColor(radarType.type.equals(current) ? Color.BLUE : Color.BLACK);
            // Colours are not refreshed after a tap; they only show the choice as it stood when
            // the menu was built.
            row.setOnClickListener(v -> {
                PreferenceHelper.saveRadarType(context, radarType.type);
                listener.onRadarTypeChanged(radarType);
            });
            addView(row);
        }
    }
}
