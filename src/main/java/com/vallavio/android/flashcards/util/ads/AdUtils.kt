package com.vallavio.android.flashcards.util.ads

import android.app.Activity
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.vallavio.android.flashcards.FlashCardsApplication
import com.vallavio.android.flashcards.R

fun getAdSize(activity: Activity, adLayoutWidth: Float): AdSize {
    // Determine the screen width (less decorations) to use for the ad width.
    val display = activity.windowManager.defaultDisplay
    val outMetrics = DisplayMetrics()
    display.getMetrics(outMetrics)

    val widthPixels = outMetrics.widthPixels.toFloat()
    Log.d("AdUtils widthPixels", widthPixels.toString())
    Log.d("AdUtils adLayoutWidth", adLayoutWidth.toString())
    // Falls back to the full screen width when adLayoutWidth is zero, negative, or not narrower
    // than the screen.
    val width = if (adLayoutWidth > 0f && adLayoutWidth < widthPixels) adLayoutWidth else widthPixels
    Log.d("AdUtils_af widthPixels", width.toString())
    val density = outMetrics.density

    // Converts pixels to dp, dropping the fraction: 1080 px at density 2.75 gives 392.
    val adWidth = (width / density).toInt()

    // Return the Ad Size.
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
}

/**
 * Shows a game screen's banner in adLayout when remote config turns its module on.
 */
fun showGameBanner(activity: Activity, adLayout: LinearLayout, adModule: String, adScreen: String) {
    if (!FlashCardsApplication.getInstance().isRemoteConfigAdModuleShow(adModule)) {
        return
    }
    adLayout.visibility = View.VISIBLE
    // Posted so the layout has its width when the adaptive size is computed.
    adLayout.post {
        val adMargin = 2 * activity.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val adView = AdView(activity)
        adView.setAdSize(getAdSize(activity, (adLayout.width - adMargin).toFloat()))
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID")
        adView.setAdListener(AdEventsListener(adScreen))
        adLayout.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }
}

/**
 * Loads a game screen's interstitial when remote config turns its module on; onLoaded gets it.
 */
fun loadGameInterstitial(activity: Activity, adModule: String, adScreen: String, onLoaded: (InterstitialAd) -> Unit) {
    if (!FlashCardsApplication.getInstance().isRemoteConfigAdModuleShow(adModule)) {
        return
    }
    InterstitialAd.load(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID", AdRequest.Builder().build(),
        object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                Log.d("FlashCardsApplication", "MobileAds. Interstitial: $adScreen - ad loaded")
                onLoaded(interstitialAd)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Log.d("FlashCardsApplication", "MobileAds. Interstitial: $adScreen - ad failed load. Server error: ${loadAdError.message}")
            }
        })
}

/**
 * Shows the interstitial with the sounds locked, and runs onDismissed once it is closed or
 * could not show.
 */
fun showGameInterstitial(activity: Activity, interstitialAd: InterstitialAd, adScreen: String, onDismissed: () -> Unit) {
    FlashCardsApplication.getInstance().setLockSound(true)
    interstitialAd.setFullScreenContentCallback(object : FullScreenContentCallback() {
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            Log.d("FlashCardsApplication", "MobileAds. Interstitial: $adScreen - ad failed to show. Server error: ${adError.message}")
            onAdDismissedFullScreenContent()
        }

        override fun onAdDismissedFullScreenContent() {
            FlashCardsApplication.getInstance().setLockSound(false)
            onDismissed()
        }
    })
    interstitialAd.show(activity)
}
