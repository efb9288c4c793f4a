/*
 * Show reads the first saved place and its cached weather, builds the dialog and keeps it in a
 * field; isShowing and release read that field, and release dismisses the dialog and drops both
 * references, so show can be called again afterwards. Every outcome reaches the caller's dismiss
 * listener: a real dismissal, or a posted call when there is nothing to show.
 */
package com.rallafen.weather.forecast.weather.news;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.weather.Currently;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.realtimeforecast.weather.R;

import java.util.List;

/**
 * The daily weather news as a dialog over other apps (FetchInfoServ shows it from a service): the
 * first place's cached weather, "Got it", and "More details", which opens the app.
 */
public class WeatherNewsDialog {

    /**
     * Null until show builds a dialog, and again after release or an early return.
     */
    private AlertDialog dialog;
    private InterstitialAd interstitialAd;

    /** Shows nothing, and then tells the listener, when the first place has no weather. */
    public void show(Context context, DialogInterface.OnDismissListener onDismissListener) {
        List<Address> places = ApplicationModules.getAddressList(context);
        // An empty place list gives a null place, which leads to the early return below instead of
        // an exception.
        Address place = places.isEmpty() ? null : places.get(0);
        WeatherEntity weather = place == null ? null : ApplicationModules.getInstants().getWeatherData(context,
                WeatherUtils.getLocationKey(place.getGeometry().getLocation().getLat(), place.getGeometry().getLocation().getLng()));
        if (weather == null || weather.getCurrently() == null) {
            // Posted to the main thread so the listener runs after show returns, as a real
            // dismissal would; it gets null as the DialogInterface.
            new Handler(Looper.getMainLooper()).post(() -> onDismissListener.onDismiss(null));
            return;
        }
        Currently currently = weather.getCurrently();
        String temperature = WeatherUtils.temperatureText(context, currently.getTemperature());
        dialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(place.getFormatted_address())
                .setMessage(temperature + ", " + WeatherUtils.translateSummary(currently.getSummary(), context))
                .setPositiveButton(R.string.rtimelbl_got_it, null)
                .setNeutralButton(R.string.rtimelbl_more_details, (d, which) -> {
                    // The intent is started with FLAG_ACTIVITY_NEW_TASK because the context may be
                    // a service rather than an activity.
                    Intent app = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    context.startActivity(app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                })
                .create();
        // Every way the dialog closes (either button, or release) reaches this listener.
        dialog.setOnDismissListener(onDismissListener);
        // An overlay window type lets the dialog appear over other apps without an activity; from
        // Android O only TYPE_APPLICATION_OVERLAY is accepted there, before it TYPE_PHONE.
        dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /** The interstitial to show with the news; the app has none to give (always null). */
    public void setInterstitialAd(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    public void release() {
        // Dismissing triggers the dismiss listener before the references are dropped.
        if (isShowing()) dialog.dismiss();
        dialog = null;
        interstitialAd = null;
    }
}
