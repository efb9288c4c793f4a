// Stand-in for the Google Mobile Ads SDK (not served here): the callbacks of a banner request.
// Each does nothing until a caller overrides it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
