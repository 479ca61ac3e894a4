package com.vallavio.android.flashcards.util.ads

import android.app.Activity
import android.util.DisplayMetrics
import android.util.Log
import com.google.android.gms.ads.AdSize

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
