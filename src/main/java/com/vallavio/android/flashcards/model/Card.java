package com.vallavio.android.flashcards.model;

import com.vallavio.android.flashcards.datasource.CardModel;

import java.util.Objects;

/**
 * A card of a set: picture name, caption and sound name. Two cards are equal when all three
 * match, which is how starred cards and game answers are compared.
 */
public class Card extends CardModel {

    public Card(String image, String name, String sound) {
        super(image, name, sound);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Card)) return false;
        Card card = (Card) o;
        return Objects.equals(getImage(), card.getImage())
                && Objects.equals(getName(), card.getName())
                && Objects.equals(getSound(), card.getSound());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getImage(), getName(), getSound());
    }
}
