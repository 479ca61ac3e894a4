/*
 * Holds one position, set in the constructor and only read afterwards.
 */
package com.vallavio.android.flashcards.events;

public class CardSetClickedEvent {
    private int position;

    public CardSetClickedEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
