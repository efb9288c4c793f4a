package com.rallafen.weather.forecast.weather.weather.listener;

/**
 * Told by a lock screen page when a touch on it must not be taken by the swipe that dismisses the
 * lock screen.
 */
public interface SwipeInterceptListener {

    void disallowSwipeIntercept();
}
