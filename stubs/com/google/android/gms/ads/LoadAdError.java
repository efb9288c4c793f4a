// Stand-in for the Google Mobile Ads SDK (not served here): the error that an ad request ends
// with. The stand-in ends every request with ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
