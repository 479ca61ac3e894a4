package com.vallavio.android.flashcards.cards;

/**
 * Told by a card page when its video starts (with a way to stop it) and when it stops.
 */
public interface OnPlayVideoListener {
    void onVideoPlay(CardsPageFragment.OnPageChangedListener pageChangedListener);

    void onVideoStopped();
}
