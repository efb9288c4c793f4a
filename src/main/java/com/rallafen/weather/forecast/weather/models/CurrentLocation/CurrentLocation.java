/*
 * Serializable wrapper around a list of address results, read and replaced through its getter and
 * setter; results stays null until set.
 */
package com.rallafen.weather.forecast.weather.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable {

    ArrayList<AddressLocation> results;


    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }
}
