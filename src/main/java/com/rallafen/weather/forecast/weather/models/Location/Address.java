/*
 * Serializable saved-location record with a formatted label, a geometry, an id and two flags. The
 * news screens join the geometry's latitude and longitude into a "lat,lng" key for cached weather.
 */
package com.rallafen.weather.forecast.weather.models.Location;

import java.io.Serializable;

public class Address implements Serializable {
    private Geometry geometry;
    private int id;
    /**
     * Builds an entry from a label and the ad flag only; geometry stays null until setGeometry is
     * called.
     */
    public Address(String formatAddr, boolean isAd) {
        this.formatted_address = formatAddr;
        this.isAdView = isAd;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    private boolean isAdView = false;
    public Address() {
    }

    /**
     * When true, DateNewsScreen takes the clock offset from the device time zone instead of the
     * forecast's named zone.
     */
    public boolean isCurrentAddress = false;
    public String country = "";
    public String city = "";
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public int getId() {
        return id;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public void setId(int id) {
        this.id = id;
    }


}
