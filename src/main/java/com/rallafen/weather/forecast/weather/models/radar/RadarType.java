package com.rallafen.weather.forecast.weather.models.radar;

/**
 * One radar layer: the title shown in the menu and the type key stored in the preferences.
 */
public class RadarType {
    public final String title;
    public final String type;

    public RadarType(String title, String type) {
        this.title = title;
        this.type = type;
    }
}
