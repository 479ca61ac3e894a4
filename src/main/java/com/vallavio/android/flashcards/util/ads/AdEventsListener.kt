/*
 * Logs banner ad events from the Google Mobile Ads SDK at debug level under one fixed tag,
 * prefixing each message with the screen name passed to the constructor.
 */
package com.vallavio.android.flashcards.util.ads

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class AdEventsListener(private val adScreen: String) : AdListener() {

    override fun onAdLoaded() {
        Log.d("FlashCardsApplication", "MobileAds. Banner: $adScreen - ad loaded")
    }

    /**
     * Only this callback appends the SDK's error message, so the log shows why a load failed.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        Log.d("FlashCardsApplication", "MobileAds. Banner: $adScreen - ad failed load. Server error: ${adError.message}")
    }

    override fun onAdOpened() {
        Log.d("FlashCardsApplication", "MobileAds. Banner: $adScreen - ad opened")
    }

    override fun onAdClicked() {
        Log.d("FlashCardsApplication", "MobileAds. Banner: $adScreen - ad clicked")
    }

    override fun onAdClosed() {
        Log.d("FlashCardsApplication", "MobileAds. Banner: $adScreen - ad closed")
    }
}
