package com.vallavio.android.flashcards.puzzle;

/**
 * Puzzle grids, columns x rows. Stored by ordinal: new values go at the end.
 */
public enum PuzzleGrid {
    TYPE_2X2,
    TYPE_3X3,
    TYPE_4X3,
    TYPE_4X4
}
