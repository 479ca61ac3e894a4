/*
 * Stores the user's starred cards as a Gson-serialised JSON array inside
 * SharedPreferencesManager's star list. It keeps no cache: each call reads and parses the stored
 * string, and add or remove writes the whole list back. Membership, duplicate checks and removal
 * all rely on Card equality. Adding a star also reorders the list to match the order of cards in
 * the loaded card sets.
 */
package com.vallavio.android.flashcards;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.model.CardSet;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class StarsRepository {

    /**
     * Eager singleton; creating it also creates the SharedPreferencesManager instance.
     */
    private static final StarsRepository ourInstance = new StarsRepository();
    private final SharedPreferencesManager preferences;
    private final Type type;
    private final Gson gson;


    public static StarsRepository getInstance() {
        return ourInstance;
    }

    private StarsRepository() {
        preferences = SharedPreferencesManager.getInstance();
        // The anonymous TypeToken subclass keeps the generic ArrayList<Card> type, so Gson builds
        // Card objects for the elements.
        type = new TypeToken<ArrayList<Card>>() {
        }.getType();
        gson = new Gson();
    }

    public void addStar(Card card) {
        String list = preferences.getStarList();
        // Nothing stored yet (null) is treated as an empty list.
        ArrayList<Card> cards = list == null ? new ArrayList<>() : gson.fromJson(list, type);
        if (!cards.contains(card)) {
            cards.add(card);
        }
        // Sorting keeps only starred cards that also appear in the current card sets. Example:
        // sets hold [A, B, C], stored stars are [C], adding A gives [C, A], which sorts to [A, C].
        cards = sort(cards);
        preferences.setStarList(gson.toJson(cards, type));
    }

    public void removeStar(Card card) {
        String list = preferences.getStarList();
        ArrayList<Card> cards = list == null ? new ArrayList<>() : gson.fromJson(list, type);
        if (cards.contains(card)) {
            // ArrayList.remove(Object) drops the first equal element.
            cards.remove(card);
        }
        // Removal does not re-sort; the remaining cards keep the order written by the last
        // addStar.
        preferences.setStarList(gson.toJson(cards, type));
    }

    public boolean isCardStarred(Card card) {
        String list = preferences.getStarList();
        ArrayList<Card> cards = list == null ? new ArrayList<>() : gson.fromJson(list, type);
        return cards.contains(card);
    }

    public boolean isStarsEmpty() {
        String list = preferences.getStarList();
        ArrayList<Card> cards = list == null ? new ArrayList<>() : gson.fromJson(list, type);
        return cards.isEmpty();
    }

    // orders the starred cards as they appear in the card sets
    private ArrayList<Card> sort(ArrayList<Card> cards) {
        // Cards are gathered from the first set list, then the second; null sets are skipped, but
        // the lists themselves are used without a null check.
        List<CardSet> firstCardSets = FlashCardsApplication.getInstance().getExpansionFileInfoManager().getFirstCardSets();
        List<CardSet> secondCardSets = FlashCardsApplication.getInstance().getExpansionFileInfoManager().getSecondCardSets();
        ArrayList<Card> allCards = new ArrayList<>();
        for (CardSet cardSet : firstCardSets) {
            if (cardSet != null) {
                allCards.addAll(cardSet.getCards());
            }
        }
        for (CardSet cardSet : secondCardSets) {
            if (cardSet != null) {
                allCards.addAll(cardSet.getCards());
            }
        }

        ArrayList<Card> sorted = new ArrayList<>();
        for (Card card : allCards) {
            // The output follows allCards order rather than star order. A card present in several
            // sets is added once per occurrence.
            if (cards.contains(card)) {
                sorted.add(card);
            }
        }
        return sorted;
    }

    private ArrayList<Card> getStars() {
        String list = preferences.getStarList();
        return list == null ? new ArrayList<>() : gson.fromJson(list, type);
    }

    public CardSet getStarsCardSet() {
        // The stars are re-read on every call, so the returned set reflects the list as currently
        // stored.
        return new CardSet(null, "STARRED", getStars(), "Favorite", null, null);
    }
}
