/*
 * Holds one index, fixed at construction and read back through getIndex.
 */
package com.vallavio.android.flashcards.events;

public class CardOpenedEvent {

    private final int index;

    public CardOpenedEvent(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
