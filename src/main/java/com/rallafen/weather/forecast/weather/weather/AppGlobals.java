package com.rallafen.weather.forecast.weather.weather;

/**
 * App-wide values and the refreshers that the drawer calls when a display setting changes. The
 * home screen's pages replace the refreshers while they are shown; they are never null.
 */
public class AppGlobals {

    public interface Refresher {
        void refresh();
    }

    public interface TimeRefresher {
        void refreshTimeFormat();
    }

    public static final String versionLabel = "v";
    public static final String feedbackEmail = "feedback@example.com";

    /** Redraws the shown temperatures after the °F/°C setting changed. */
    public static Refresher temperatureRefresher = () -> {
    };
    /** Redraws the shown times after the 12/24 h setting changed. */
    public static TimeRefresher timeFormatRefresher = () -> {
    };
    /** Re-applies the background after the background setting changed. */
    public static Refresher backgroundRefresher = () -> {
    };
}
