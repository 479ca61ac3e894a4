/*
 * Flattens card sets into one card list, and converts Int lists to and from a comma-separated
 * string.
 */
package com.vallavio.android.flashcards.util

import com.vallavio.android.flashcards.model.Card
import com.vallavio.android.flashcards.model.CardSet

fun getAllCardsFromSets(sets: List<CardSet>, isShuffled: Boolean) : ArrayList<Card> {
    return if (isShuffled) {
        val result = ArrayList<Card>()
        sets.forEach { result.addAll(it.cards) }
        ArrayList(result.shuffled())
    } else {
        val result = ArrayList<Card>()
        sets.forEach { result.addAll(it.cards) }
        ArrayList(result)
    }
}

fun joinToString(sets: List<Int>): String = sets.joinToString(",")

/**
 * An empty string splits into one empty item, so toInt throws NumberFormatException; "3,1" gives
 * [3, 1].
 */
fun stringToListOfInt(storedList: String): List<Int> = storedList.split(",").map { it.toInt() }

fun getAllIndexes(size: Int) : ArrayList<Int> {
    val result = ArrayList<Int>()
    for (i in 0 until size) {
        result.add(i)
    }
    return result
}
