// Stand-in for the Google Mobile Ads SDK (not served here): the SDK's set-up calls. No ad
// network is reached, so there is nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static void setAppMuted(boolean muted) {
    }
}
