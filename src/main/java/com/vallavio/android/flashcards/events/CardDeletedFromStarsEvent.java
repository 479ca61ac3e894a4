/*
 * Has no fields, so an instance carries nothing beyond its type.
 */
package com.vallavio.android.flashcards.events;

public class CardDeletedFromStarsEvent {
}
