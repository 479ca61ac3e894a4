/*
 * Runs the puzzle game on top of GameAbstractActivity, which gets the puzzle sets, the page
 * fragment and the ad module name from here. It keeps the position of the current card in the
 * inherited cards list, and pages read it through getNextCard. The index is saved and restored
 * when the activity is recreated. After a configuration change it waits for the next layout pass
 * and then posts an event on the app bus so the puzzle views can rebuild at the new size.
 */
package com.vallavio.android.flashcards.puzzle;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.GameAbstractActivity;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.events.ForceUpdatePuzzleViewEvent;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.model.CardSet;

import java.util.List;

/**
 * Puzzle game screen: the cards of the chosen sets are the puzzles, one after another.
 */
public class PuzzleActivity extends GameAbstractActivity {
    private static final String CARD_INDEX = "card_index";
    private int cardIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the card reached before recreation; without this the game would start again
            // at the first card.
            cardIndex = savedInstanceState.getInt(CARD_INDEX);
        }
    }

    @Override
    protected List<CardSet> getGameSets() {
        return FlashCardsApplication.getInstance().getExpansionFileInfoManager().getPuzzleSets();
    }

    @Override
    protected Fragment createPage() {
        return new PuzzlePageFragment();
    }

    @Override
    protected String getAdModule() {
        return "PUZZLE";
    }

    /**
     * The current card, or with next the following one, going round the cards in turn.
     */
    public Card getNextCard(boolean next) {
        if (next) {
            // Wraps round to the first card: with 3 cards, index 2 becomes (2 + 1) % 3 = 0.
            cardIndex = (cardIndex + 1) % cards.size();
        }
        return cards.get(cardIndex);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CARD_INDEX, cardIndex);
    }

    /**
     * The pieces are rebuilt for the new screen size once it is laid out.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View content = findViewById(R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so only the first layout after the change
                // posts the event, not every later layout.
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                FlashCardsApplication.getInstance().getBus().post(new ForceUpdatePuzzleViewEvent());
            }
        });
    }
}
