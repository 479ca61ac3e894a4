/*
 * Holds one card's image, name and sound strings, set only in the constructor and read back
 * unchanged through three getters.
 */
package com.vallavio.android.flashcards.datasource;

public class CardModel {

    private String mImage;

    private String mName;

    private String mSound;

    public CardModel(String image, String name, String sound) {
        mImage = image;
        mName = name;
        mSound = sound;
    }

    public String getImage() {
        return mImage;
    }

    public String getName() {
        return mName;
    }

    public String getSound() {
        return mSound;
    }
}
