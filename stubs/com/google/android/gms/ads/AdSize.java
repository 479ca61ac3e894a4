// Stand-in for Google Mobile Ads, written for this project: there is no ad server here.
// Holds a banner size in dp; the adaptive banner height is worked out from the width.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    private static final int MIN_BANNER_HEIGHT_DP = 50;
    private static final int MAX_BANNER_HEIGHT_DP = 90;

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Height is about 15% of the width, kept between 50 and 90 dp and, in the current
     * orientation, at most 15% of the screen height (but never under 50 dp).
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        int height = Math.round(widthDp * 0.15f);
        int screenHeightDp = context.getResources().getConfiguration().screenHeightDp;
        if (screenHeightDp > 0) {
            height = Math.min(height, Math.round(screenHeightDp * 0.15f));
        }
        height = Math.max(MIN_BANNER_HEIGHT_DP, Math.min(MAX_BANNER_HEIGHT_DP, height));
        return new AdSize(widthDp, height);
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight + "_as";
    }
}
