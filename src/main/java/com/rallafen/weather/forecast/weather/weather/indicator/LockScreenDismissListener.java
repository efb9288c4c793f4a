package com.rallafen.weather.forecast.weather.weather.indicator;

/**
 * Told when the user dismisses the lock screen.
 */
public interface LockScreenDismissListener {

    void onDismiss();
}
