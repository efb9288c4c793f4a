// Stand-in for the Google Mobile Ads SDK (not served here): the callbacks of a full-screen ad
// while it is shown. Each does nothing until a caller overrides it.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
