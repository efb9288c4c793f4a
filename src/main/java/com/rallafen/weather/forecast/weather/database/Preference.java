package com.rallafen.weather.forecast.weather.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.rallafen.weather.forecast.weather.models.Location.Address;

import java.util.ArrayList;

/**
 * The places the user saved, in the order they were added, stored as one JSON list under
 * "KEY_ADDRESS_LIST". Each place gets an id, one more than the highest so far.
 */
public class Preference {
    public static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /** The saved places; empty when there are none. */
    public static synchronized ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> list = (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
        return list == null ? new ArrayList<>() : list;
    }

    public static synchronized void addDataBase(Context context, Address address) {
        ArrayList<Address> list = getAddressList(context);
        int id = 0;
        for (Address saved : list) {
            id = Math.max(id, saved.getId());
        }
        address.setId(id + 1);
        address.isCurrentAddress = false;
        list.add(address);
        PreferenceHelper.saveObjectSPR(list, KEY_ADDRESS_LIST, context);
    }
}
