package com.rallafen.weather.forecast.weather.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One result of the reverse geocoding reply: its parts and its full name.
 */
public class AddressLocation implements Serializable {
    public ArrayList<Components> address_components;
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
