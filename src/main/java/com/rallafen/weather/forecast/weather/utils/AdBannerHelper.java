package com.rallafen.weather.forecast.weather.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Requests the app's banners and full-screen ads and places banners in the screens. Every
 * request reports its end to the caller's listener or callback, which decides what to retry.
 */
public class AdBannerHelper {

    /** What a full-screen ad request and the showing of its ad report. */
    public interface AdLoadCallback {
        void onAdLoaded(InterstitialAd ad);

        void onAdFailed();

        void onAdShown();

        /** The ad was closed, or could not be shown. */
        void onAdDismissed();
    }

    /** Whether ads may be shown for this context: not on a screen that is going away. */
    public static boolean canShowAds(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return context != null;
    }

    /** A standard banner for the ad unit, requested now; its end goes to the listener. */
    public static AdView loadBannerView(Context context, String adUnitId, AdListener listener) {
        return requestBanner(context, adUnitId, AdSize.BANNER, listener);
    }

    /** A medium-rectangle banner (the exit dialog's and the pager page's), requested now. */
    public static AdView loadBanner(Context context, String adUnitId, AdListener listener) {
        return requestBanner(context, adUnitId, AdSize.MEDIUM_RECTANGLE, listener);
    }

    private static AdView requestBanner(Context context, String adUnitId, AdSize size, AdListener listener) {
        AdView banner = new AdView(context);
        banner.setAdSize(size);
        banner.setAdUnitId(adUnitId);
        banner.setAdListener(listener);
        banner.loadAd(new AdRequest.Builder().build());
        return banner;
    }

    /** Puts the banner into the container, in place of what it held, out of any old parent. */
    public static void showBanner(Context context, ViewGroup container, View banner) {
        if (container == null || banner == null) {
            return;
        }
        if (banner.getParent() instanceof ViewGroup) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        container.removeAllViews();
        container.addView(banner);
    }

    /** Requests a standard banner for the ad unit into the container; it hides if none comes. */
    public static void showBanner(Context context, ViewGroup container, String adUnitId) {
        AdView[] banner = new AdView[1];
        banner[0] = loadBannerView(context, adUnitId, new AdListener() {
            @Override
            public void onAdLoaded() {
                banner[0].setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                banner[0].setVisibility(View.GONE);
            }
        });
        showBanner(context, container, banner[0]);
    }

    /** Requests a full-screen ad for the ad unit; the load and its showing go to the callback. */
    public static void loadInterstitial(Context context, String adUnitId, AdLoadCallback callback) {
        InterstitialAd.load(context, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        callback.onAdShown();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        callback.onAdDismissed();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError error) {
                        callback.onAdDismissed();
                    }
                });
                callback.onAdLoaded(ad);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                callback.onAdFailed();
            }
        });
    }
}
