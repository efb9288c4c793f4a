/*
 * Adds fragments to a container, each in one transaction, and pops the whole back stack, which
 * undoes only the adds that were put on it.
 */
package com.rallafen.weather.forecast.weather.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Adds fragments over a screen and clears them again.
 */
public class FragmentNavigator {

    public static void clearBackStack(FragmentManager fragmentManager) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and the pop runs
        // asynchronously.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public static void addFragment(Fragment fragment, boolean addToBackStack, String tag,
                                   FragmentManager fragmentManager, int containerId) {
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .add(containerId, fragment, tag);
        if (addToBackStack) {
            // The tag also names the back-stack entry, so popping by that name undoes this add.
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }
}
