package com.vallavio.android.flashcards;

/**
 * Letter groups for the coloured captions (English phonics).
 */
public class Constant {
    public static final String[] VOWELS_LIST = {"a", "e", "i", "o", "u"};
    /** Letters that always sound soft, like the g in "gem". */
    public static final String[] SOFT_CONSONANTS_LIST = {"j"};
    /** Letters that always sound hard, like the c in "cat". */
    public static final String[] DARK_CONSONANTS_LIST = {"k", "q"};
    /** Letters that make the letter before them soft, as in "city" and "giraffe". */
    public static final String[] NEXT_FOR_SOFT_CONSONANTS_LIST = {"e", "i", "y"};
}
