package com.vallavio.android.flashcards.events;

/**
 * Event carrying the position of the clicked card set in its list.
 */
public class CardSetClickedEvent {
    private int position;

    public CardSetClickedEvent(int posistion) {
        this.position = posistion;
    }

    public int getPosition() {
        return position;
    }
}
