/*
 * Concrete find-word screen that adds ads around the shared game flow. An interstitial is
 * requested in onCreate when remote config allows it, and a banner is added once the page fragment
 * reports that its view is ready. Leaving the game releases the wake lock and then either shows
 * the loaded interstitial or returns to the main menu at once. A shown interstitial returns to the
 * menu when it is dismissed or fails to show. Each ad kind is skipped when its remote config flag
 * is off.
 */
package com.vallavio.android.flashcards.find_word;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.NavigationPresenter;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.listeners.OnChildFragmentReady;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.util.ads.AdEventsListener;
import com.vallavio.android.flashcards.util.ads.AdUtilsKt;

public class FindWordActivity extends AbstractFindWordActivity implements OnChildFragmentReady {

    @Override
    void showLastScreen() {
        try {
            wakeLock.release();
        } catch (Exception e) {
        }

        // mInterstitialAd is set only by a successful load, so a pending or failed load goes
        // straight back to the menu.
        if (mInterstitialAd != null) {
            showInterstitial();
        } else {
            completeReturn();
        }

    }

    private LinearLayout adLayout;
    /**
     * Set by the load callback and cleared once the ad has been shown, so one loaded ad is shown
     * at most once.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadInterstitial();
    }

    @Override
    public void onChildFragmentReady() {
        prepareAdBanner();
    }

    private void prepareAdBanner() {
        if (!FlashCardsApplication.getInstance().isRemoteConfigAdModuleShow("AD_BANNER_FIND_WORD")) {
            return;
        }
        adLayout = findViewById(R.id.adLayout);
        adLayout.setVisibility(View.VISIBLE);

        // Posted so it runs after layout, when adLayout has a real width to size the banner from.
        adLayout.post(this::showAdsBanner);
    }

    private void showAdsBanner() {
        // The margin is doubled to cover both sides; for example, a 1080 px layout with a 16 px
        // margin leaves 1048 px for the banner.
        int adMargin = 2 * getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        AdView mAdView = new AdView(this);
        AdSize adSize = AdUtilsKt.getAdSize(this, adLayout.getWidth() - adMargin);
        mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        mAdView.setAdSize(adSize);
        mAdView.setAdListener(new AdEventsListener("Find Word"));
        adLayout.addView(mAdView);
        mAdView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Opens the main menu flagged as a return and finishes this activity, so it is not left on the
     * back stack behind the menu.
     */
    private void completeReturn() {
        navigationStart(NavigationPresenter.BACK_TO_MENU);
        Intent intent = new Intent(FindWordActivity.this, MainMenuActivity.class);
        intent.putExtra(MainMenuActivity.IS_RETURN, true);
        startActivity(intent);
        finish();
    }

    private void loadInterstitial() {
        if (!FlashCardsApplication.getInstance().isRemoteConfigAdModuleShow("AD_INTERSTITIAL_FIND_WORD")) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        Log.d("FlashCardsApplication", "MobileAds. Interstitial: Find Word - ad loaded");
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d("FlashCardsApplication", "MobileAds. Interstitial: Find Word - ad failed load. Server error: " + loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });
    }

    private void showInterstitial() {
        // Card sounds stay silent while the ad is up, because playCardSound checks this lock. The
        // dismiss callback lifts it, and a failed show reaches that callback too.
        FlashCardsApplication.getInstance().setLockSound(true);
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                Log.d("FlashCardsApplication", "MobileAds. Interstitial: Find Word - ad failed to show. Server error: " + adError.getMessage());
                // A failed show takes the dismissal path, so the sound lock is lifted and the
                // player still returns to the menu.
                onAdDismissedFullScreenContent();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d("FlashCardsApplication", "MobileAds. Interstitial: Find Word - ad was dismissed");
                FlashCardsApplication.getInstance().setLockSound(false);
                completeReturn();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Cleared once shown so a later back press goes straight to the menu.
                mInterstitialAd = null;
                Log.d("FlashCardsApplication", "MobileAds. Interstitial: Find Word - ad was shown");
            }
        });
        mInterstitialAd.show(this);
    }
}
