// Stand-in for Google Mobile Ads, written for this project: there is no ad server here.
// The error reported when an ad fails to load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
