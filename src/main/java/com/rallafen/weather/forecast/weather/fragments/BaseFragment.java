package com.rallafen.weather.forecast.weather.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.rallafen.weather.forecast.weather.models.Location.Address;

/**
 * The base of the app's fragments.
 */
public class BaseFragment extends Fragment {

    /** Hands the place to a page or detail screen as its argument "ADDRESS". */
    static <T extends Fragment> T withAddress(T fragment, Address address) {
        Bundle args = new Bundle();
        args.putSerializable("ADDRESS", address);
        fragment.setArguments(args);
        return fragment;
    }
}
