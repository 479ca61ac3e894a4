package com.vallavio.android.flashcards.events;

/**
 * Posted when the asset packs can only load over mobile data, which the user must allow.
 */
public class RequestMobileDataLoadingEvent {
}
