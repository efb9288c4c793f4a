/*
 * Data holder for one address component; the constructor sets each field empty rather than null.
 */
package com.rallafen.weather.forecast.weather.models.CurrentLocation;

import java.util.ArrayList;

public class Components {
    public Components() {
        this.long_name = "";
        this.short_name = "";
        this.types = new ArrayList();
    }

    public String long_name;
    public String short_name;

    public ArrayList<String> types;
}
