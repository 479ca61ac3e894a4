// Stand-in for Google Mobile Ads, written for this project: there is no ad server here, so
// the banner view stays empty and every load reports a failure to its listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private static final String TAG = "AdView";
    private static final int ERROR_CODE_NETWORK_ERROR = 2;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /** Nothing can load; the listener gets onAdFailedToLoad on the main looper. */
    public void loadAd(AdRequest adRequest) {
        Log.i(TAG, "loadAd unit=" + mAdUnitId + " size=" + mAdSize + ": no ad server");
        final LoadAdError error = new LoadAdError(ERROR_CODE_NETWORK_ERROR, "No ad server is available");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = mAdListener;
                if (listener != null) {
                    listener.onAdFailedToLoad(error);
                }
            }
        });
    }
}
