package com.vallavio.android.flashcards.coloring

import android.view.View
import android.view.animation.AnticipateOvershootInterpolator
import org.jetbrains.anko.dip

/**
 * Activated views rise 12dp; deactivated ones return to rest, which is what isTranslated checks.
 */
private fun View.applySelectAnimation(isActivated: Boolean) {
    val gap = context?.dip(if (isActivated) -12f else 0f)!!.toFloat()
    animate()
        .translationY(gap)
        .setInterpolator(AnticipateOvershootInterpolator())
        .setDuration(300)
        .start()
}

private val View.isTranslated get() = this.translationY != 0f
