package com.vallavio.android.flashcards.main_menu

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.vallavio.android.flashcards.FlashCardsApplication
import com.vallavio.android.flashcards.R
import com.vallavio.android.flashcards.SharedPreferencesManager
import com.vallavio.android.flashcards.main_menu.adapters.MenuAdditionalsAdapter
import com.vallavio.android.flashcards.main_menu.models.MenuCardAdditionalItem
import com.vallavio.android.flashcards.util.openPlayMarketPage

/**
 * The launcher screen: tiles of the collections and of the games, settings and the offer.
 */
class MainMenuActivity : MainMenuAbstractActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            showTutorial()
        }
    }

    override fun onResume() {
        super.onResume()
        checkReview()
    }

    override fun initSetsView() {
        showTiles(R.id.rvSets, R.color.collections_bg,
            R.drawable.ic_menu_collection to R.string.first_collection,
            R.drawable.ic_menu_collection to R.string.second_collection,
            R.drawable.ic_menu_collection to R.string.study_languages)
    }

    override fun initGamesView() {
        // Sets screens 3 to 6: find the card, find the word, puzzle and slideshow.
        showTiles(R.id.rvGames, R.color.games_bg,
            R.drawable.ic_menu_find_card to R.string.find_card_game,
            R.drawable.ic_menu_find_word to R.string.find_word_game,
            R.drawable.ic_menu_puzzle to R.string.puzzle_game,
            R.drawable.ic_menu_slideshow to R.string.slideshow_game,
            firstSetsScreen = 3)
    }

    /**
     * Tile i opens sets screen firstSetsScreen + i.
     */
    private fun showTiles(recyclerId: Int, colorId: Int, vararg tiles: Pair<Int, Int>, firstSetsScreen: Int = 0) {
        val recycler = findViewById<RecyclerView>(recyclerId)
        recycler.adapter = MenuAdditionalsAdapter(tiles.mapIndexed { i, (icon, title) ->
            MenuCardAdditionalItem(icon, ContextCompat.getColor(this, colorId), getString(title)) {
                startSetsActivity(firstSetsScreen + i)
            }
        })
        setLayoutManager(recycler)
    }

    /**
     * The offer card shows only when remote config turns it on; a tap opens the app's store
     * page, behind the parental gate unless remote config turns the gate off.
     */
    override fun initProposition() {
        val app = FlashCardsApplication.getInstance()
        val offer = imageProposition ?: return
        if (!app.isRemoteSettingsShowSpecialOfferInMainMenu()) {
            offer.visibility = View.GONE
            return
        }
        offer.visibility = View.VISIBLE
        offer.setCardBackgroundColor(ContextCompat.getColor(this,
            if (app.isRemoteConfigBlueColorThemeSpecialOffer()) R.color.offer_blue else R.color.offer_orange))
        offer.findViewById<TextView>(R.id.offerText).setText(R.string.special_offer)
        offer.setOnClickListener {
            if (app.isRemoteSettingsShowParentalGateInSpecialOfferAlert()) {
                showParentalGate { openPlayMarketPage(this) }
            } else {
                openPlayMarketPage(this)
            }
        }
    }

    /**
     * Asks for the in-app review once the time has come, unless it was given in this session.
     */
    override fun checkReview() {
        val preferences = SharedPreferencesManager.getInstance()
        if (preferences.isTimeToReviewApp && !preferences.isAppReviewed) {
            requestReview()
        }
    }
}
