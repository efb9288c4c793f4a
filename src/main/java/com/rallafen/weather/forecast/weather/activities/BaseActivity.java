package com.rallafen.weather.forecast.weather.activities;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rallafen.weather.forecast.weather.network.GeocodeCallback;
import com.rallafen.weather.forecast.weather.network.LocationSource;

/**
 * The base of the app's screens: the one back hook, the state checks that the screens ask for,
 * and the ends of the network requests that a screen starts (each screen overrides the ones it
 * waits for).
 */
public class BaseActivity extends AppCompatActivity implements GeocodeCallback, Response.ErrorListener {

    /** True while the screen is in the foreground, between onResume and onPause. */
    protected boolean isForeground;

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    /** Called by the screens before their steps, also from worker threads; the base has nothing to ready. */
    public void prepare() {
    }

    public Context getContext() {
        return this;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    /** Whether the screen is finishing or gone, so that late results must not touch it. */
    public boolean isFinishedState() {
        return isFinishing() || isDestroyed();
    }

    /** The base shows no loading view of its own, so it has none to take down. */
    public void dismissLoading() {
    }

    /** The back key goes to the screen's one back hook. */
    @Override
    public void onBackPressed() {
        onBackRequested();
    }

    /** The screen's back step; by default back does what it does in any activity. */
    public synchronized void onBackRequested() {
        super.onBackPressed();
    }

    /**
     * For a screen's own code that handles back; true: back was handled. The base adds no step
     * here: the back key already runs the hook through onBackPressed, so a screen that runs its
     * hook in an override of this one does not handle back twice.
     */
    public boolean handleBackKey() {
        return true;
    }

    @Override
    public void onLocationSuccess(LocationSource source, String response, String extra) {
    }

    @Override
    public void onLocationFailed(LocationSource source, int code, String message) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
