/*
 * Checks two helpers under Robolectric. The first test starts a banner request and an interstitial
 * request, shows the banner in a layout, and confirms that no failure callback has fired yet. The
 * ad classes post their no-fill failure to the main looper instead of calling back during the
 * request, so the failures arrive only when the looper is idled. The second test calls the mail
 * helper and reads back the intent the application recorded as started.
 */
package com.rallafen.weather.forecast.weather.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.rallafen.lib.ExitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdBannerHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The screens' retry chains rest on this: a request ends in the failure callback, after the call has returned. */
    @Test
    public void requestsEndInTheFailureCallbacks() {
        // One-element arrays let the anonymous callbacks record results, because anonymous classes
        // may only capture effectively final locals.
        LoadAdError[] bannerError = new LoadAdError[1];
        boolean[] interstitialFailed = new boolean[1];
        AdView banner = AdBannerHelper.loadBanner(app, "unit", new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                bannerError[0] = error;
            }
        });
        AdBannerHelper.loadInterstitial(app, "unit", new AdBannerHelper.AdLoadCallback() {
            public void onAdLoaded(InterstitialAd ad) {}
            public void onAdFailed() { interstitialFailed[0] = true; }
            public void onAdShown() {}
            public void onAdDismissed() {}
        });
        LinearLayout container = new LinearLayout(app);
        AdBannerHelper.showBanner(app, container, banner);
        // Still null here, because the failure is only posted and cannot arrive while loadBanner
        // is running.
        assertNull(bannerError[0]);

        // Idling runs both posted failures: a no-fill error for the banner and onAdFailed for the
        // interstitial.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AdRequest.ERROR_CODE_NO_FILL, bannerError[0].getCode());
        assertTrue(interstitialFailed[0]);
        // The banner stays the container's first child even after its request has failed.
        assertEquals(banner, container.getChildAt(0));
    }

    @Test
    public void sendEmailStartsAMailIntent() {
        ExitHelper.sendEmail(app, "help@example.com", "Feedback 88.06", "Hello");

        // Robolectric keeps the intents that were started, and this returns the one sendEmail
        // started. The checks expect the recipient both in the mailto URI and in EXTRA_EMAIL.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto", intent.getData().getScheme());
        assertEquals("help@example.com", intent.getData().getSchemeSpecificPart());
        assertArrayEquals(new String[]{"help@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback 88.06", intent.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
