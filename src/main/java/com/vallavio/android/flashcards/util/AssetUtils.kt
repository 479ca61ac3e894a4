package com.vallavio.android.flashcards.util

import timber.log.Timber

/**
 * Reports an asset that could not be found or loaded.
 */
fun logAsset(e: Exception) {
    Timber.e(e, e.message)
}
