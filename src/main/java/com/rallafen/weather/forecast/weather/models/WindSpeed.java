package com.rallafen.weather.forecast.weather.models;

import android.content.Context;

import com.realtimeforecast.weather.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wind speed units, stored by name. The order is the order of the unit choice list.
 */
public enum WindSpeed {
    Mph(R.string.rtimeunit_mph), Kmh(R.string.rtimeunit_kmh), Ms(R.string.rtimeunit_ms),
    Knot(R.string.rtimeunit_knot), Fts(R.string.rtimeunit_fts);

    private final int label;

    WindSpeed(int label) {
        this.label = label;
    }

    /** The names of the units, in the order of the constants. */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (WindSpeed unit : values()) {
            list.add(context.getString(unit.label));
        }
        return list;
    }
}
