/*
 * Holds one final position given at construction and returned by getPosition.
 */
package com.vallavio.android.flashcards.events;

public class PageScrollStartedEvent {
    private final int position;

    public PageScrollStartedEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
