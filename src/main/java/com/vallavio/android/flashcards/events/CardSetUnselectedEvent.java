package com.vallavio.android.flashcards.events;

/**
 * Event carrying the position of the card set being unselected.
 */
public class CardSetUnselectedEvent {
    private int position;

    public CardSetUnselectedEvent(int posistion) {
        this.position = posistion;
    }

    public int getPosition() {
        return position;
    }
}
