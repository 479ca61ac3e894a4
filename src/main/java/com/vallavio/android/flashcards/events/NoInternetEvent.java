package com.vallavio.android.flashcards.events;

/**
 * Posted when the asset packs wait for a network.
 */
public class NoInternetEvent {
}
