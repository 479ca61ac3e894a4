/*
 * Holds one find-the-word question as a right card and a list of wrong cards that callers fill
 * through addWrong, using contains to skip cards already in it. getData gives the shuffled
 * choices. Parcelable lets the question travel in a Bundle, and writeToParcel and the Parcel
 * constructor must keep the same order: the right card's three strings, the wrong-card count, then
 * three strings per wrong card.
 */
package com.vallavio.android.flashcards.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A find-the-word question: the card shown and the wrong cards offered beside its word.
 */
public class WordQuestion implements Parcelable {

    /** Cards in a full question, the right one included. */
    public static final int TOTAL_ITEMS = 5;

    private final Card correct;
    private final ArrayList<Card> wrong = new ArrayList<>();

    public WordQuestion(Card correct) {
        this.correct = correct;
    }

    public boolean contains(Card card) {
        // Equality is by Card.equals, so a different object with the same picture, caption and
        // sound counts as already present.
        return correct.equals(card) || wrong.contains(card);
    }

    public void addWrong(Card card) {
        wrong.add(card);
    }

    public int size() {
        // The right card counts as one, so a new question has size 1 and reaches TOTAL_ITEMS after
        // four wrong cards.
        return wrong.size() + 1;
    }

    public boolean isCorrect(Card card) {
        return correct.equals(card);
    }

    public Card getCorrect() {
        return correct;
    }

    /**
     * The right card and the first count - 1 wrong ones, in random order.
     */
    public List<Card> getData(int count) {
        ArrayList<Card> data = new ArrayList<>();
        data.add(correct);
        // The sublist end is clamped on both sides. With 3 wrong cards, count 5 takes min(4, 3) =
        // 3, count 2 takes 1, and count 0 gives max(0, -1) = 0, which leaves only the right card.
        data.addAll(wrong.subList(0, Math.max(0, Math.min(count - 1, wrong.size()))));
        Collections.shuffle(data);
        return data;
    }

    protected WordQuestion(Parcel in) {
        correct = readCard(in);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            wrong.add(readCard(in));
        }
    }

    private static Card readCard(Parcel in) {
        return new Card(in.readString(), in.readString(), in.readString());
    }

    private static void writeCard(Parcel dest, Card card) {
        dest.writeString(card.getImage());
        dest.writeString(card.getName());
        dest.writeString(card.getSound());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeCard(dest, correct);
        dest.writeInt(wrong.size());
        for (Card card : wrong) {
            writeCard(dest, card);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WordQuestion> CREATOR = new Creator<WordQuestion>() {
        @Override
        public WordQuestion createFromParcel(Parcel in) {
            return new WordQuestion(in);
        }

        @Override
        public WordQuestion[] newArray(int size) {
            return new WordQuestion[size];
        }
    };
}
