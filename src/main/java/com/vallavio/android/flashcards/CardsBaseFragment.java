package com.vallavio.android.flashcards;

import androidx.fragment.app.Fragment;

/**
 * Base of the card and game pages.
 */
public abstract class CardsBaseFragment extends Fragment {
}
