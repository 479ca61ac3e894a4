package com.vallavio.android.flashcards.model;

import java.util.ArrayList;

/**
 * A set of cards with its picture, name, the store alert (title, text and store id; all null
 * when the set has none) and whether it is picked for a game.
 */
public class CardSet {
    private final String image;
    private final String name;
    private final ArrayList<Card> cards;
    private final String titleAlert;
    private final String alert;
    private final String link;
    private boolean isCardSelected = false;

    public CardSet(String image, String name, ArrayList<Card> cards, String titleAlert, String alert, String link) {
        this.image = image;
        this.name = name;
        this.cards = cards;
        this.titleAlert = titleAlert;
        this.alert = alert;
        this.link = link;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Card> getCards() {
        return cards;
    }

    public String getmTitleAlert() {
        return titleAlert;
    }

    public String getmAlert() {
        return alert;
    }

    public String getmLink() {
        return link;
    }

    public boolean isCardSelected() {
        return isCardSelected;
    }

    public void setCardSelection(boolean isSelected) {
        isCardSelected = isSelected;
    }
}
