package com.rallafen.weather.forecast.weather.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.realtimeforecast.weather.R;

/**
 * Shares the app and opens its store pages.
 */
public class ShareHelper {

    /** Opens the share sheet with the app's name and its store link. */
    public static void shareApp(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.rtimeapp_name));
        send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.rtimeshare_app_text) + " "
                + context.getString(R.string.rtimestore_web_url) + context.getPackageName());
        Intent chooser = Intent.createChooser(send, context.getString(R.string.rtimeshare_app_title));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** Opens this app's page in the store, where it can be rated. */
    public static void rateApp(Context context) {
        openStore(context, "market://details?id=" + context.getPackageName(),
                context.getString(R.string.rtimestore_web_url) + context.getPackageName());
    }

    /** Opens the store's list of the publisher's other apps. */
    public static void openMoreApps(Context context) {
        openStore(context, context.getString(R.string.rtimemore_apps_url), null);
    }

    private static void openStore(Context context, String url, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            if (webUrl != null) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
}
