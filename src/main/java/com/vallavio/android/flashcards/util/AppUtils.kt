/*
 * Holds a shared list of color values and small MutableLiveData helpers. Every helper writes
 * through setValue, so each must run on the main thread. newMutableLiveData and asMutableLiveData
 * return a LiveData that already holds a value, while set and selectSavedValue replace the current
 * one.
 */
package com.vallavio.android.flashcards.util

import android.graphics.Color
import androidx.lifecycle.MutableLiveData

/**
 * Each entry is an ARGB int from Color.argb with alpha 255, so every color is fully opaque.
 */
val palette = listOf(
    Color.argb(255, 248, 215, 85),
    Color.argb(255, 170, 35, 23),
    Color.argb(255, 145, 60, 149),
    Color.argb(255, 84, 184, 176),
    Color.argb(255, 130, 206, 244),
    Color.argb(255, 153, 197, 85),
    Color.argb(255, 135, 74, 76),
    Color.argb(255, 250, 249, 250),
    Color.argb(255, 180, 181, 185),
    Color.argb(255, 1, 1, 1),
    Color.argb(255, 239, 83, 80),
    Color.argb(255, 244, 67, 54),
    Color.argb(255, 211, 47, 47),
    Color.argb(255, 183, 28, 28),
    Color.argb(255, 240, 98, 146),
    Color.argb(255, 233, 30, 99),
    Color.argb(255, 194, 24, 91),
    Color.argb(255, 136, 14, 79),
    Color.argb(255, 186, 104, 200),
    Color.argb(255, 156, 39, 176),
    Color.argb(255, 123, 31, 162),
    Color.argb(255, 74, 20, 140),
    Color.argb(255, 119, 74, 198),
    Color.argb(255, 94, 53, 177),
    Color.argb(255, 69, 39, 160),
    Color.argb(255, 49, 27, 146),
    Color.argb(255, 92, 107, 192),
    Color.argb(255, 63, 81, 181),
    Color.argb(255, 48, 63, 159),
    Color.argb(255, 26, 35, 126),
    Color.argb(255, 66, 165, 245),
    Color.argb(255, 30, 136, 229),
    Color.argb(255, 21, 101, 192),
    Color.argb(255, 13, 71, 161),
    Color.argb(255, 41, 182, 246),
    Color.argb(255, 3, 155, 229),
    Color.argb(255, 2, 119, 189),
    Color.argb(255, 1, 87, 155),
    Color.argb(255, 38, 198, 218),
    Color.argb(255, 0, 172, 193),
    Color.argb(255, 0, 131, 143),
    Color.argb(255, 0, 96, 100),
    Color.argb(255, 77, 182, 172),
    Color.argb(255, 0, 150, 136),
    Color.argb(255, 0, 121, 107),
    Color.argb(255, 0, 77, 64),
    Color.argb(255, 102, 187, 106),
    Color.argb(255, 67, 160, 71),
    Color.argb(255, 56, 142, 60),
    Color.argb(255, 46, 125, 50),
    Color.argb(255, 156, 204, 101),
    Color.argb(255, 124, 179, 66),
    Color.argb(255, 104, 159, 56),
    Color.argb(255, 85, 139, 47),
    Color.argb(255, 255, 235, 59),
    Color.argb(255, 255, 160, 0),
    Color.argb(255, 245, 127, 23),
    Color.argb(255, 239, 108, 0),
    Color.argb(255, 141, 110, 99),
    Color.argb(255, 109, 76, 65),
    Color.argb(255, 78, 52, 46),
    Color.argb(255, 117, 117, 117),
    Color.argb(255, 66, 66, 66)
)

/**
 * Setting value before returning means an observer added later receives this data at once instead
 * of waiting for a first write.
 */
fun <T> newMutableLiveData(data: T): MutableLiveData<T> {
    val m = MutableLiveData<T>()
    m.value = data
    return m
}

/**
 * Same effect as the set infix below: active observers are notified synchronously with the new
 * value.
 */
fun <T> selectSavedValue(liveData: MutableLiveData<T>, value: T) {
    liveData.value = value
}

/**
 * The infix form lets callers write liveData set x instead of liveData.value = x.
 */
infix fun <T> MutableLiveData<T>.set(value: T) {
    this.value = value
}

/**
 * Any receiver, including null when T is nullable, becomes the initial value.
 */
fun <T> T.asMutableLiveData(): MutableLiveData<T> = newMutableLiveData(this)
