package com.rallafen.weather.forecast.weather.weather;

import android.content.Context;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.rallafen.weather.forecast.weather.utils.AdBannerHelper;

/**
 * The ads that the screens share for the life of the process, the ad-unit ids that they read
 * here, and the keys of the old integer unit settings.
 */
public class AdHolder {

    /** Ad unit of the banner under the saved places (Google's test banner unit). */
    public static final String MAIN_BANNER = "ca-app-pub-3940256099942544/6300978111";
    /** Ad unit of the bottom banners of the place search and the widget guide. */
    public static final String bannerAdId = "ca-app-pub-3940256099942544/6300978111";

    /** Keys under which older versions kept the pressure and precipitation units as ints. */
    public static final String KEY_PRESSURE_UNIT = "key_pressure_unit";
    public static final String KEY_PRECIPITATION_UNIT = "key_precipitation_unit";

    /** The home screen's banners: main, exit dialog and pager page; the radar's banner. */
    public static AdView mainBannerView;
    public static AdView dialogBannerView;
    public static AdView pageBannerView;
    public static AdView bannerAdView;

    /** The full-screen ad behind the home screen's gift button, while one is loaded. */
    public static InterstitialAd giftInterstitial;
    public static boolean adSkipped;

    /** What the exit promotion shows; none is served. */
    public static Object exitAppData;

    /** The application, for the caches below; given by {@code BannerAdLoader}. */
    private static Context appContext;

    public static final AdCache nativeAd = new AdCache("ca-app-pub-3940256099942544/2247696110");
    public static final AdCache bannerAd = new AdCache(bannerAdId);
    public static final AdCache interstitialAd = new AdCache("ca-app-pub-3940256099942544/1033173712");

    /** Gives the caches the application's context, so that they can load without a screen. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** An ad requested ahead of the screen that will show it, kept until it is used or reset. */
    public static final class AdCache {
        private final String adUnitId;
        private Object ad;

        AdCache(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        /** Drops the ad kept, so the next screen asks for a fresh one. */
        public void reset() {
            ad = null;
        }

        /** Asks for a full-screen ad of this unit and keeps it when one comes. */
        public void load() {
            if (appContext == null) {
                return;
            }
            AdBannerHelper.loadInterstitial(appContext, adUnitId, new AdBannerHelper.AdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd loaded) {
                    ad = loaded;
                }

                @Override
                public void onAdFailed() {
                    ad = null;
                }

                @Override
                public void onAdShown() {
                }

                @Override
                public void onAdDismissed() {
                    ad = null;
                }
            });
        }
    }
}
