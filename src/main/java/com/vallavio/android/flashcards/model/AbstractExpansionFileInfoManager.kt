/*
 * Lazily loads and caches lists of CardSet from six plist files, one per collection or game mode.
 * Each property parses its file through getCardSets on its first read, wraps the result in a
 * read-only view, stores it in its backing field and returns that same list on later reads.
 * Subclasses map an integer set type to one of these lists through getGameCardSet.
 */
package com.vallavio.android.flashcards.model

import android.content.Context
import com.vallavio.android.flashcards.datasource.PlistParser
import java.util.Collections

abstract class AbstractExpansionFileInfoManager
constructor(val context: Context) {

    // These are the backing caches for the properties below. Null means the file has not been read
    // yet, and once a field is set it is never reset.
    private var secondCardSetsField: List<CardSet>? = null
    private var firstCardSetsField: List<CardSet>? = null
    private var findCardGameSetsField: List<CardSet>? = null
    private var findWordGameSetsField: List<CardSet>? = null
    private var puzzleSetsField: List<CardSet>? = null
    private var adsCardSetsField: List<CardSet>? = null

    // Parses the named file again on every call, with no caching of its own. The properties below
    // are the cached path.
    fun getCardSets(name: String): List<CardSet> {
        return PlistParser.getCardSetsFromFile(name)
    }

    val secondCardSets: List<CardSet>
        get() {

            if (secondCardSetsField == null) {
                // The read-only view keeps callers from changing the shared cached list, and the
                // null check limits parsing to the first read.
                secondCardSetsField = Collections.unmodifiableList(getCardSets(SECOND_CARD_SETS))
            }
            return secondCardSetsField!!
        }

    val firstCardSets: List<CardSet>
        get() {

            if (firstCardSetsField == null) {
                firstCardSetsField = Collections.unmodifiableList(getCardSets(FIRST_CARD_SETS))
            }
            return firstCardSetsField!!
        }

    val findCardGameSets: List<CardSet>
        get() {

            if (findCardGameSetsField == null) {
                findCardGameSetsField = Collections.unmodifiableList(getCardSets(GAME_FIRST_CARD_SETS))
            }
            return findCardGameSetsField!!
        }

    val adsCardSets: List<CardSet>
        get() {

            if (adsCardSetsField == null) {
                adsCardSetsField = Collections.unmodifiableList(getCardSets(AD_CARD_SETS))
            }
            return adsCardSetsField!!
        }

    // Maps a numeric set type to one of the lists above, and the meaning of each number is left to
    // the subclass.
    abstract fun getGameCardSet(setType: Int): List<CardSet>

    val findWordGameSets: List<CardSet>
        get() {

            if (findWordGameSetsField == null) {
                findWordGameSetsField = Collections.unmodifiableList(getCardSets(GAME_FIND_WORDS_SETS))
            }
            return findWordGameSetsField!!
        }

    val puzzleSets: List<CardSet>
        get() {
            if (puzzleSetsField == null) {
                puzzleSetsField = Collections.unmodifiableList(getCardSets(PUZZLE_SETS))
            }
            return puzzleSetsField!!
        }

    companion object {

        /**
         * These are the file names passed to getCardSets, one per cached property.
         * findCardGameSets reads GAME_FIRST_CARD_SETS.
         */
        const val FIRST_CARD_SETS = "flashcards.plist"
        const val SECOND_CARD_SETS = "flashcards_second_set.plist"
        const val GAME_FIRST_CARD_SETS = "game_flashcards.plist"
        const val GAME_FIND_WORDS_SETS = "game_find_word.plist"
        const val PUZZLE_SETS = "game_puzzles.plist"
        const val AD_CARD_SETS = "flashcards_adBase.plist"
    }

}
