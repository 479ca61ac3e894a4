package com.vallavio.android.flashcards.find_card;

import androidx.fragment.app.Fragment;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.GameAbstractActivity;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.model.CardSet;
import com.vallavio.android.flashcards.util.ListUtilsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Find-the-card game screen: deals the rounds, a target card and three others in random places.
 */
public class FindCardActivity extends GameAbstractActivity {
    private static final int CARDS_IN_ROUND = 4;

    /** The last round, kept so that a recreated page shows the same one. */
    private static Card[] lastRandomCards;
    private static ArrayList<Integer> lastRandomCardPositions;

    private final Random random = new Random();

    @Override
    protected List<CardSet> getGameSets() {
        return FlashCardsApplication.getInstance().getExpansionFileInfoManager().getFindCardGameSets();
    }

    @Override
    protected Fragment createPage() {
        return new FindCardPageFragment();
    }

    @Override
    protected String getAdModule() {
        return "FIND_CARD";
    }

    public static void clearStaticFields() {
        lastRandomCards = null;
        lastRandomCardPositions = null;
    }

    /**
     * A new round: the target card first, then three other cards; the target is never the last
     * round's one when there is a choice.
     */
    public Card[] getRandomCards() {
        ArrayList<Card> pool = new ArrayList<>(cards);
        Collections.shuffle(pool, random);
        if (lastRandomCards != null && pool.size() > 1 && pool.get(0).equals(lastRandomCards[0])) {
            Collections.swap(pool, 0, 1);
        }
        lastRandomCards = pool.subList(0, Math.min(CARDS_IN_ROUND, pool.size())).toArray(new Card[0]);
        return lastRandomCards;
    }

    /**
     * For each place on the screen, the index of the round's card shown there.
     */
    public ArrayList<Integer> getRandomCardPositions() {
        lastRandomCardPositions = ListUtilsKt.getAllIndexes(getLastRandomCards().length);
        Collections.shuffle(lastRandomCardPositions, random);
        return lastRandomCardPositions;
    }

    public Card[] getLastRandomCards() {
        return lastRandomCards != null ? lastRandomCards : getRandomCards();
    }

    public ArrayList<Integer> getLastRandomCardPositions() {
        return lastRandomCardPositions != null ? lastRandomCardPositions : getRandomCardPositions();
    }
}
