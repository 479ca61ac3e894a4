/*
 * Pairs a position with a readiness flag; both are set in the constructor and afterwards only read
 * through their getters.
 */
package com.vallavio.android.flashcards.events;

public class CardSetSelectedEvent {
    private int position;
    private boolean isCardSetReady;

    public CardSetSelectedEvent(int position, boolean isCardSetReady) {
        this.position = position;
        this.isCardSetReady = isCardSetReady;
    }

    public int getPosition() {
        return position;
    }

    public boolean isCardSetReady() {
        return isCardSetReady;
    }
}
