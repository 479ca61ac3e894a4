package com.vallavio.android.flashcards.util

/**
 * Coloring modes: magic restores a sector's own colour, palette paints the chosen pencil's
 * colour, repeat cycles a sector through a fixed list of colours.
 */
enum class ColoringMode {
    MagicColor,
    Palette,
    RepeatColor
}
