// Stand-in for Google Mobile Ads, written for this project: there is no ad server here.
// Describes why an ad could not be loaded or shown.
package com.google.android.gms.ads;

public class AdError {

    private final int mCode;
    private final String mMessage;

    public AdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "AdError{code=" + mCode + ", message=" + mMessage + "}";
    }
}
