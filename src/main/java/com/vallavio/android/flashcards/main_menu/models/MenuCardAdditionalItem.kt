package com.vallavio.android.flashcards.main_menu.models

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * A tile of the main menu: icon, background colour, title and what a tap does.
 */
data class MenuCardAdditionalItem(
    @DrawableRes val icon: Int,
    @ColorInt val color: Int,
    val title: String,
    val action: () -> Unit
)
