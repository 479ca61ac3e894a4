package com.vallavio.android.flashcards.events;

/**
 * Event carrying the download progress of the asset packs, in percent.
 */
public class AssetDownloadProgressEvent {
    private final int progress;

    public AssetDownloadProgressEvent(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}
