/*
 * Enables AppCompat vector drawables from resources once, when this class is first initialized.
 */
package com.vallavio.android.flashcards.coloring;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public abstract class VectorResourcesActivity extends AppCompatActivity {

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
