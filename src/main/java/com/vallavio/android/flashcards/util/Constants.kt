package com.vallavio.android.flashcards.util

/**
 * Activity extras
 */
val EXTRA_COLORING_IMAGE_NAME = "EXTRA_COLORING_IMAGE_NAME"

/**
 * Dynamic delivery
 */
const val SHOW_ASSET_DELIVERY_DEBUG_LOG = false
