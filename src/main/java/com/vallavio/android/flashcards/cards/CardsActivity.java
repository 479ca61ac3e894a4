/*
 * Ends each card session with an optional full-screen ad, then sends the user back to the menu.
 * onCreate picks a log label from mSetType and starts banner and interstitial loading, each gated
 * by its own remote-config flag. loadInterstitial fills mInterstitialAd asynchronously.
 * showLastScreen shows that ad if it is ready, otherwise it calls completeReturn at once. The ad
 * callbacks call completeReturn on dismissal or display failure, and on display set
 * isInterstitialShown, which turns shouldRepeatCard off. Scratch-mode events switch pager swiping
 * on and off.
 */
package com.vallavio.android.flashcards.cards;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.NavigationPresenter;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.events.ScratchModeEnabledEvent;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.sets.SetsActivity;
import com.vallavio.android.flashcards.util.ads.AdEventsListener;
import com.vallavio.android.flashcards.util.ads.AdUtilsKt;
import com.squareup.otto.Subscribe;

public class CardsActivity extends AbstractCardsActivity {
    private static final String TAG = "FlashCardsApplication";

	final static String CARD_SET = "Cards Activity";
	final static String LANGUAGES_SET = "Learning Languages";


	private	InterstitialAd mInterstitialAd;
	private AdRequest adRequestBanner;
	private LinearLayout adLayout;
	/**
	 * Set only once an interstitial has actually been displayed; shouldRepeatCard reads it.
	 */
	private boolean isInterstitialShown = false;

	/**
	 * Used only to tag the interstitial log messages.
	 */
	private String gameName;

	@Override
	void showLastScreen() {

		try {
			wakeLock.release();
		} catch (Exception e) {
			// the wake lock may already be released
		}
		// mInterstitialAd is non-null only between onAdLoaded and the ad being shown. If loading
		// failed, is still in progress or the flag is off, the user returns without an ad.
		if (mInterstitialAd != null) {
			showInterstitial();
		} else {
			completeReturn();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set types 0 and 2 have fixed labels; any other value gets a generated label, so type 1
		// logs as "Unknown game type: 1".
		switch (mSetType) {
			case 0:
				gameName = CARD_SET;
				break;
			case 2:
				gameName = LANGUAGES_SET;
				break;
			default:
				gameName = "Unknown game type: " + mSetType;
		}

		prepareAdBanner();
		loadInterstitial();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The old AdView is removed so the banner rebuilt for the new width replaces it rather
		// than stacking beside it.
		if (adLayout != null){
			adLayout.removeAllViews();
		}
		prepareAdBanner();
	}

	@Subscribe
	public void onScratchEnabledEvent(ScratchModeEnabledEvent event) {
		// Swiping is disabled while scratch mode is on.
		if (event.isEnabled()) {
			mPager.enableSwipe(false);
		} else {
			mPager.enableSwipe(true);
		}
	}

	@Override
	boolean shouldRepeatCard() {
		return !isInterstitialShown;
	}

	private void completeReturn() {
		navigationStart(NavigationPresenter.BACK_TO_MENU);

		Intent intent;

		// Set type 2 returns to SetsActivity and passes back the page number this activity was
		// opened with (0 if absent). Every other type returns to MainMenuActivity flagged as a
		// return.
		if (mSetType == 2) {
			intent = new Intent(this, SetsActivity.class);
			intent.putExtra("cardsets", mSetType);
			intent.putExtra("page_number", getIntent().getIntExtra("page_number", 0));
		} else {
			intent = new Intent(this, MainMenuActivity.class);
			intent.putExtra(MainMenuActivity.IS_RETURN, true);
		}

		startActivity(intent);
		// Finishing removes this activity, so Back from the menu does not reopen the finished
		// session.
		finish();
	}


	private void prepareAdBanner(){
		if (!FlashCardsApplication.getInstance().isRemoteConfigAdModuleShow("AD_BANNER_CARD_SET")){
			return;
		}
		adLayout = findViewById(R.id.adLayout);
		adLayout.setVisibility(View.VISIBLE);
		// Posting defers the banner until the layout has been measured, because showAdsBanner
		// sizes the ad from adLayout.getWidth().
		adLayout.post(() -> showAdsBanner());
	}

	private void showAdsBanner(){
		// Margins on both sides are subtracted: a 1080 px layout with a 48 px margin leaves 984 px
		// for the ad size.
		int horizontalMargins = 2 * getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);

		AdView adView = new AdView(this);
		adView.setAdSize(AdUtilsKt.getAdSize(this, adLayout.getWidth() - horizontalMargins));
		adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		adView.setAdListener(new AdEventsListener(CARD_SET));
		adLayout.addView(adView);

		// One request is built lazily and reused for every banner rebuild.
		if (adRequestBanner == null){
			adRequestBanner = new AdRequest.Builder().build();
		}

		adView.loadAd(adRequestBanner);
	}

	private void loadInterstitial() {

		if (!FlashCardsApplication.getInstance().isRemoteConfigAdModuleShow("AD_INTERSTITIAL_CARD_SET")){
			return;
		}

		// Loading is asynchronous; showLastScreen sees the ad only after onAdLoaded has run.
		InterstitialAd.load(
				this,
				"YOUR_INTERSTITIAL_AD_UNIT_ID",
				new AdRequest.Builder().build(),
				new InterstitialAdLoadCallback(){

					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						Log.d(TAG, "MobileAds. Interstitial: " + gameName + " - ad loaded");
						mInterstitialAd = interstitialAd;
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						Log.d(TAG, "MobileAds. Interstitial: " + gameName +
								" - ad failed load. Server error: " +
								loadAdError.getMessage());
						mInterstitialAd = null;
					}
				}
		);
	}

	private void showInterstitial() {
		// The callback must be set before show(), because it drives the return navigation.
		mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
		    public void onAdDismissedFullScreenContent() {

				Log.d(TAG, "MobileAds. Interstitial: " + gameName + " - ad was dismissed");
				completeReturn();
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {

				Log.d(TAG, "MobileAds. Interstitial: " + gameName +
						" - ad failed to show. Server error: " +
						adError.getMessage());
				// A failed display is handled like a dismissal, so the user still leaves the
				// screen.
				onAdDismissedFullScreenContent();

			}

			@Override
			public void onAdShowedFullScreenContent() {

				// Cleared so the same interstitial object is never shown twice.
				mInterstitialAd = null;
				Log.d(TAG, "MobileAds. Interstitial: " + gameName + " - ad was shown");
				isInterstitialShown = true;
			}
		});
		mInterstitialAd.show(this);
    }
}
