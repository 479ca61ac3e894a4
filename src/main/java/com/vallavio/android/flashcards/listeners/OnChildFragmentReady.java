package com.vallavio.android.flashcards.listeners;

/**
 * Told by a game page once its view exists, so its screen can place the banner.
 */
public interface OnChildFragmentReady {
    void onChildFragmentReady();
}
