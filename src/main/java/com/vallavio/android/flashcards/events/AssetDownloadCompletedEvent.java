/*
 * Holds one name string, set once in the constructor and never changed.
 */
package com.vallavio.android.flashcards.events;

public class AssetDownloadCompletedEvent {
    private final String name;

    public AssetDownloadCompletedEvent(String name) {
        this.name = name;
    }
}
