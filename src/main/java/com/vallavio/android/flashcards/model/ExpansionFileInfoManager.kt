/*
 * Resolves a numeric set type to a cached card-set list. Every branch reads from the manager held
 * by FlashCardsApplication's instance rather than from this object's own fields, so results share
 * that instance's cache.
 */
package com.vallavio.android.flashcards.model

import android.content.Context
import com.vallavio.android.flashcards.FlashCardsApplication

class ExpansionFileInfoManager(context: Context) : AbstractExpansionFileInfoManager(context) {

    override fun getGameCardSet(setType: Int): List<CardSet> {
        // For example, setType 4 returns findWordGameSets, and types 0 and 6 both return
        // firstCardSets.
        when (setType) {
            0 -> return FlashCardsApplication.getInstance().expansionFileInfoManager.firstCardSets
            1 -> return FlashCardsApplication.getInstance().expansionFileInfoManager.secondCardSets
            2 -> return FlashCardsApplication.getInstance().expansionFileInfoManager.adsCardSets
            3 -> return FlashCardsApplication.getInstance().expansionFileInfoManager.findCardGameSets
            4 -> return FlashCardsApplication.getInstance().expansionFileInfoManager.findWordGameSets
            5 -> return FlashCardsApplication.getInstance().expansionFileInfoManager.puzzleSets
            // The slideshow plays the first collection's sets.
            6 -> return FlashCardsApplication.getInstance().expansionFileInfoManager.firstCardSets
        }
        // Any type outside 0..6 ends here; there is no empty-list fallback.
        throw IllegalStateException("There is no card set for type $setType")
    }
}
