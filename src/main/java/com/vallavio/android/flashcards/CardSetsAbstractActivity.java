package com.vallavio.android.flashcards;

/**
 * Type of the application's unused card sets screen field.
 */
abstract class CardSetsAbstractActivity extends MusicAbstractActivity {
}
