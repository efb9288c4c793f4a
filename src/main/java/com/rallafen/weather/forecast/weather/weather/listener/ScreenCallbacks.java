package com.rallafen.weather.forecast.weather.weather.listener;

/**
 * Tells the other side of the home screen that the lock-screen setting changed: the home
 * screen's lock button and the drawer's lock toggle each hand themselves to the other as this.
 */
public interface ScreenCallbacks {
    void onLockSettingsChanged(boolean isChecked, String whichSetting);
}
