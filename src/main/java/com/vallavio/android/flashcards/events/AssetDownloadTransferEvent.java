/*
 * Holds one name string, set once in the constructor and never changed.
 */
package com.vallavio.android.flashcards.events;

public class AssetDownloadTransferEvent {
    private final String name;

    public AssetDownloadTransferEvent(String name) {
        this.name = name;
    }
}
